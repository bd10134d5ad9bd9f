/*
 * Runs a client-side autologout state machine for one user and reports every change to the
 * backend. scheduleAutologout arms it with a future expiration time in epoch milliseconds.
 * aboutToLogout moves an armed state to AboutToLogout and shows an ongoing warning. handleLogout
 * disarms it, swaps the warning for a logout or timeout notification, and tells the plugin.
 * aboutToLogout and handleLogout ignore any user id other than the one stored by
 * scheduleAutologout, so a schedule call has to come first. Each notification kind has its own
 * channel, builder and counter id, and all state reports go through one Volley request queue.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutologoutManager {

    /**
     * Empty until the first future time is scheduled; aboutToLogout and handleLogout compare
     * incoming ids against this value.
     */
    private String userId = "";
    /**
     * Epoch milliseconds, with 0 meaning no time is set; it goes into every state report, so a
     * disarm reports 0.
     */
    private long authExpirationTime = 0;
    /**
     * These defaults appear in notifications until scheduleAutologout stores caller-supplied texts
     * along with a new future time.
     */
    private String title = "Autologout";
    private String aboutToLogoutText = "About to autologout";
    private String loggedOutText = "Autologout perfomed";
    private String timeoutText = "Autologout timeout perfomed";

    private AutologoutState state = AutologoutState.Unarmed;

    private final NotificationManagerCompat aboutToLogoutNotifier;
    private NotificationCompat.Builder aboutToLogoutNotification = null;
    /**
     * Starts at -1 and is raised before each post, so the first notification gets id 0, the next
     * id 1, and so on; the other two kinds count the same way on their own.
     */
    private int aboutToLogoutNotificationId = -1;

    private final NotificationManagerCompat autologoutNotifier;
    private NotificationCompat.Builder autologoutNotification = null;
    private int autologoutNotificationId = -1;

    private final NotificationManagerCompat timeoutNotifier;
    private NotificationCompat.Builder timeoutNotification = null;
    private int timeoutNotificationId = -1;

    EmaPushPlugin plugin;
    Context context;
    RequestQueue requestQueue;

    /**
     * Registers three high-importance public channels whose ids must match the channel ids given
     * to the builders in the show methods; only the timeout channel has vibration off.
     */
    public AutologoutManager(EmaPushPlugin plugin, Context context,
            NotificationChannelManager channelManager)
    {
        this.plugin = plugin;
        this.context = context;

        // One queue for this manager, shared by every state report it sends.
        requestQueue = Volley.newRequestQueue(context);
        JSObject aboutToLogoutChannel = new JSObject();
        aboutToLogoutChannel.put("id", "ema-about-to-autologout");
        aboutToLogoutChannel.put("name", "About to autologout");
        aboutToLogoutChannel.put("importance", NotificationManager.IMPORTANCE_HIGH);
        aboutToLogoutChannel.put("visibility", Notification.VISIBILITY_PUBLIC);
        aboutToLogoutChannel.put("sound", "");
        aboutToLogoutChannel.put("vibration", true);
        aboutToLogoutChannel.put("lights", false);
        aboutToLogoutChannel.put("lightColor", null);
        channelManager.createChannel(aboutToLogoutChannel);

        aboutToLogoutNotifier = NotificationManagerCompat.from(context);

        JSObject autologoutChannel = new JSObject();
        autologoutChannel.put("id", "ema-autologout");
        autologoutChannel.put("name", "Autologout");
        autologoutChannel.put("importance", NotificationManager.IMPORTANCE_HIGH);
        autologoutChannel.put("visibility", Notification.VISIBILITY_PUBLIC);
        autologoutChannel.put("sound", "");
        autologoutChannel.put("vibration", true);
        autologoutChannel.put("lights", false);
        autologoutChannel.put("lightColor", null);
        channelManager.createChannel(autologoutChannel);

        autologoutNotifier = NotificationManagerCompat.from(context);

        JSObject timeoutChannel = new JSObject();
        timeoutChannel.put("id", "ema-autologout-timeout");
        timeoutChannel.put("name", "Autologout Timeout");
        timeoutChannel.put("importance", NotificationManager.IMPORTANCE_HIGH);
        timeoutChannel.put("visibility", Notification.VISIBILITY_PUBLIC);
        timeoutChannel.put("sound", "");
        timeoutChannel.put("vibration", false);
        timeoutChannel.put("lights", false);
        timeoutChannel.put("lightColor", null);
        channelManager.createChannel(timeoutChannel);

        timeoutNotifier = NotificationManagerCompat.from(context);
    }

    /**
     * Sends the current state of autologout to the ems-ups backend to allow updating of the expected
     * autologout time.
     */
    private void sendAutologoutState() {
        // The base URL, FCM token and API token are read from the plugin when each report is
        // built, and the path carries the stored user id.
        String url = this.plugin.upsBaseUrl + "/api/present-users/" + this.userId + "/autologout";

        Log.i("AutologoutManager", "Sending autologout state update of user " + this.userId +
                " to " + this.plugin.upsBaseUrl + ": " + this.state + ", " +
                this.authExpirationTime);

        JSONObject body = new JSONObject();
        try {
            body.put("fcmToken", this.plugin.fcmToken);
            body.put("authExpirationTime", this.authExpirationTime);
            // The backend receives the enum constant name, for example "AboutToLogout".
            body.put("clientAutologoutState", this.state.toString());
            body.put("platform", "android");
        } catch (JSONException e) {
            Log.w("AutologoutManager", "Error building autologout state update body - cancelling");
            return;
        }

        // The token is captured now: a logout right after must not change the header of this request.
        final String apiToken = this.plugin.apiToken;

        // Volley runs the PUT off the main thread; both callbacks only log, and no state here
        // depends on whether the report succeeded.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                body,
                response -> logResponse(response),
                error -> logError(error)) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Authorization", "Bearer " + apiToken);
                return headers;
            }
        };

        this.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Replaces any earlier warning: the old id is cancelled and a new id is used, so at most one
     * warning from this manager stays shown. The builder is stored before the permission check, so
     * a later cancel targets that id even if nothing was posted.
     */
    private void showAboutToLogoutNotification() {
        if (aboutToLogoutNotification != null) {
            aboutToLogoutNotifier.cancel(aboutToLogoutNotificationId);
            aboutToLogoutNotification = null;
        }

        int smallIcon = R.drawable.ic_stat_access_alarm;

        // Opens the app's launch activity.
        String packageName = this.context.getPackageName();
        // The launch intent, request code 0 and flags are the same in all three show methods, so
        // they resolve to one shared PendingIntent; Android 12 and later require either the
        // immutable or the mutable flag.
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
        int intentFlags = 0;
        intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        intentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, launchIntent, intentFlags);

        this.aboutToLogoutNotificationId += 1;

        String title = this.title;
        String text = this.aboutToLogoutText;

        aboutToLogoutNotification = new NotificationCompat.Builder(this.context, "ema-about-to-autologout")
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)

                // Intent for when user taps the notification
                .setContentIntent(contentIntent)
                ;

        // Without POST_NOTIFICATIONS nothing is posted, yet the caller still goes on to change the
        // state and report it.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        aboutToLogoutNotifier.notify(
                this.aboutToLogoutNotificationId, aboutToLogoutNotification.build());
    }

    /**
     * Same replace-and-post steps as the warning, on the logout channel, without big-text style
     * and alerting on every post.
     */
    private void showAutologoutNotification() {
        if (autologoutNotification != null) {
            autologoutNotifier.cancel(autologoutNotificationId);
            autologoutNotification = null;
        }

        int smallIcon = R.drawable.ic_stat_access_alarm;

        // Opens the app's launch activity.
        String packageName = this.context.getPackageName();
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
        int intentFlags = 0;
        intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        intentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, launchIntent, intentFlags);

        this.autologoutNotificationId += 1;

        String title = this.title;
        String text = this.loggedOutText;

        autologoutNotification = new NotificationCompat.Builder(this.context, "ema-autologout")
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)

                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(false)
                .setOngoing(true)

                // Intent for when user taps the notification
                .setContentIntent(contentIntent)
                ;

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        autologoutNotifier.notify(
                this.autologoutNotificationId, autologoutNotification.build());
    }

    /**
     * Shown instead of the logout notification when handleLogout is told the logout was a timeout.
     */
    private void showTimeoutNotification() {
        if (timeoutNotification != null) {
            timeoutNotifier.cancel(timeoutNotificationId);
            timeoutNotification = null;
        }

        int smallIcon = R.drawable.ic_stat_access_alarm;

        // Opens the app's launch activity.
        String packageName = this.context.getPackageName();
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
        int intentFlags = 0;
        intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        intentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, launchIntent, intentFlags);

        this.timeoutNotificationId += 1;

        String title = this.title;
        String text = this.timeoutText;

        timeoutNotification = new NotificationCompat.Builder(this.context, "ema-autologout-timeout")
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)

                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(false)
                .setOngoing(true)

                // Intent for when user taps the notification
                .setContentIntent(contentIntent)
                ;

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        timeoutNotifier.notify(
                this.timeoutNotificationId, timeoutNotification.build());
    }

    /**
     * Registers the authentication expiration time of the user, filtering updates to the same value,
     * and sending the result to the backend.
     */
    public void scheduleAutologout(
            String userId, long authExpirationTime, String title, String aboutToLogoutText,
            String loggedOutText, String timeoutText)
    {
        // A different user is only logged here; if the time below is new and in the future, the
        // stored id is then replaced with this one.
        if (this.userId.equals(userId) == false) {
            Log.w("AutologoutManager", "Authentication expiration time is for a different user: " +
                    userId);
        }

        // This check runs before the past-time check, so a call with 0 while the stored time is 0
        // returns here. Texts passed along with an unchanged time are dropped too.
        if (this.authExpirationTime == authExpirationTime)
        {
            Log.i("AutologoutManager", "Authentication expiration time is the same: " +
                    authExpirationTime + ", ignoring.");
            return;
        }

        // A past time disarms. An armed or about-to-logout state is disarmed through disarm(), which
        // tells the backend and removes the about-to-logout notification. The user id and texts are
        // kept. Because the time is reset to 0, repeating the same past time reaches this branch
        // again.
        if (authExpirationTime < System.currentTimeMillis()) {
            Log.i("AutologoutManager", "Authentication expiration time is in the past: " +
                    authExpirationTime);
            if (this.state != AutologoutState.Unarmed) disarm();
            this.authExpirationTime = 0;
            this.state = AutologoutState.Unarmed;
            return;
        }

        // Only a changed future time gets here; the report then carries Armed and the new time,
        // and a later aboutToLogout for this id can move on.
        this.userId = userId;
        this.authExpirationTime = authExpirationTime;
        this.state = AutologoutState.Armed;

        this.title = title;
        this.aboutToLogoutText = aboutToLogoutText;
        this.loggedOutText = loggedOutText;
        this.timeoutText = timeoutText;

        sendAutologoutState();
    }

    /**
     * Removes the autologout notification, if one is shown.
     */
    public void cancelAutologoutNotification() {
        // Leaves the state alone; when no logout notification is held this does nothing.
        if (this.autologoutNotification != null) {
            this.autologoutNotifier.cancel(this.autologoutNotificationId);
            this.autologoutNotification = null;
        }
    }
    /**
     * Disarms the autologout, setting it back into the Unarmed state and communicating this to the
     * backend.
     */
    public void disarm() {
        // Time and state are reset before the report so the backend receives Unarmed with time 0.
        // A report is sent even when the state was already Unarmed, as when the presence reporter
        // disarms on absence.
        this.authExpirationTime = 0;
        this.state = AutologoutState.Unarmed;

        sendAutologoutState();
        cancelAboutToLogoutNotification();
    }

    /**
     * Signals that the user is about to be logged out.
     */
    public void aboutToLogout(String userId) {
        // Calling equals on the argument means a null userId throws a NullPointerException.
        if (userId.equals(this.userId) == false) {
            return;
        }

        // Only an armed autologout moves on to AboutToLogout.
        if (this.state == AutologoutState.Unarmed
                || this.state == AutologoutState.AboutToLogout)
        {
            return;
        }

        // The report carries AboutToLogout because the state is set before sendAutologoutState
        // reads it.
        showAboutToLogoutNotification();
        this.state = AutologoutState.AboutToLogout;
        sendAutologoutState();
    }

    /**
     * Signals that the user was logged out.
     */
    public void handleLogout(String userId, boolean timeout) {
        if (userId.equals(this.userId) == false) {
            return;
        }
        // disarm leaves the state Unarmed, so a repeated logout signal returns here and shows no
        // second notification.
        if (this.state == AutologoutState.Unarmed) {
            return;
        }

        // Reports Unarmed with time 0 and removes the warning before the final notification is
        // shown.
        disarm();

        if (timeout) {
            showTimeoutNotification();
        } else {
            showAutologoutNotification();
        }

        // Runs after the notification step whether or not posting was permitted.
        plugin.notifyAutologout();
    }

    private static void logResponse(JSONObject response) {
        try {
            Log.i("AutologoutManager", "Response to autologout state update:\n" +
                    response.toString(4));
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        // Stays 0 when no HTTP response came back, such as on a connection failure or timeout.
        int statusCode = 0;
        if (networkResponse != null){
            statusCode = networkResponse.statusCode;
        }

        Log.i("AutologoutManager", "Error: " + error.getMessage() + " " + statusCode);
    }

    /**
     * Called only from disarm.
     */
    private void cancelAboutToLogoutNotification() {
        if (this.aboutToLogoutNotification != null) {
            this.aboutToLogoutNotifier.cancel(this.aboutToLogoutNotificationId);
            this.aboutToLogoutNotification = null;
        }
    }


}
