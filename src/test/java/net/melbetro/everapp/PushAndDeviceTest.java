/*
 * Checks the EmaPush plugin's push and device methods on a page that is not logged in. These cover
 * token registration, forwarding of pushes the app does not handle itself, force logout and
 * notification taps. They also cover reminder notifications, the delivered notification list, and
 * permission and battery optimisation requests. Each test starts a new WebPage and reaches the
 * plugin only through calls, listeners and Android events delivered by Robolectric, such as
 * broadcasts, intents and permission results. Pushes go in through LoggedInApp.push without a
 * login.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import net.melbetro.plugin.emapush.EmaPushPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class PushAndDeviceTest {
    // Replaced before each test; one test swaps it again to show a push that came before the page
    // existed.
    WebPage page;

    @Before
    public void start() {
        page = new WebPage();
    }

    // Unwraps a reply's data object; throws if the reply has none, as an error reply does not.
    JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONObject("data");
    }

    @Test
    public void registerEmitsTheTokenOrTheError() throws Exception {
        String registration = page.listen("EmaPush", "registration");
        String error = page.listen("EmaPush", "registrationError");
        assertTrue(page.call("EmaPush", "register", null).getBoolean("success"));
        assertFalse(data(page.reply(registration, 5000)).getString("value").isEmpty());

        // The property is JVM-wide, so it is cleared in finally to keep later tests from seeing
        // registration fail.
        System.setProperty("firebase.messaging.unavailable", "true");
        try {
            page.call("EmaPush", "register", null);
            // The failure goes to the registrationError listener as an error code, not to the
            // registration listener.
            assertEquals("SERVICE_NOT_AVAILABLE", data(page.reply(error, 5000)).getString("error"));
        } finally {
            System.clearProperty("firebase.messaging.unavailable");
        }
    }

    @Test
    public void unhandledPushIsForwardedAndOneBeforeLoadIsReplayed() throws Exception {
        // With no bridge held, the push cannot reach a page and has to be kept for the next one.
        EmaPushPlugin.staticBridge = null;
        LoggedInApp.push("type", "VisitUpdate", "visit", "v1", "gcm.notification.title", "Visit",
                "gcm.notification.body", "Visit changed", "gcm.notification.link", "https://example.org/v1");
        // The new page's listener must then receive the kept push, with the gcm.notification
        // title, body and link lifted out of the data.
        page = new WebPage();
        String received = page.listen("EmaPush", "pushNotificationReceived");
        JSONObject replayed = data(page.reply(received, 5000));
        assertEquals("v1", replayed.getJSONObject("data").getString("visit"));
        assertEquals("Visit", replayed.getString("title"));
        assertEquals("Visit changed", replayed.getString("body"));
        assertEquals("https://example.org/v1", replayed.getString("link"));

        // A push with no type and one whose type differs from AlertUpdate only in case must both
        // reach the page, while a PresenceRequest push must not.
        LoggedInApp.push("note", "n2");
        LoggedInApp.push("type", "alertupdate", "note", "n3");
        LoggedInApp.push("type", "PresenceRequest", "note", "n4");
        WebPage.idle(200);
        String all = page.replies(received).toString();
        assertTrue(all.contains("n2") && all.contains("n3") && !all.contains("n4"));
    }

    @Test
    public void forceLogoutPushEmitsItsTimeOnlyWhenValid() throws Exception {
        String forceLogout = page.listen("EmaPush", "forceLogout");
        // Of three pushes, one has no time and one a time that is not a number; only the numeric
        // one is emitted, with the time read as a long.
        LoggedInApp.push("type", "ForceLogout");
        LoggedInApp.push("type", "ForceLogout", "time", "soon");
        LoggedInApp.push("type", "ForceLogout", "time", "1700000000000");
        WebPage.idle(200);
        assertEquals(1, page.replies(forceLogout).size());
        assertEquals(1700000000000L, data(page.replies(forceLogout).get(0)).getLong("time"));
    }

    @Test
    public void notificationTapReachesThePage() throws Exception {
        String action = page.listen("EmaPush", "pushNotificationActionPerformed");
        // An intent carrying a google.message_id is taken as a notification tap, and its other
        // extras become the notification's data.
        page.controller.newIntent(new Intent().putExtra("google.message_id", "m1").putExtra("visit", "v1"));
        JSONObject performed = data(page.reply(action, 5000));
        assertEquals("tap", performed.getString("actionId"));
        assertEquals("m1", performed.getJSONObject("notification").getString("id"));
        assertEquals("v1", performed.getJSONObject("notification").getJSONObject("data").getString("visit"));
    }

    @Test
    public void remindersAreShownDismissedAndCancelled() throws Exception {
        // The channel is created first because a reminder names the channel it goes to.
        page.call("EmaPush", "createChannel", WebPage.json("id", "reminders", "name", "Reminders"));
        String dismissed = page.listen("EmaPush", "reminderDismiss");
        assertTrue(page.call("EmaPush", "showReminderNotification", WebPage.json("channel", "reminders", "id", 7,
                "title", "Round", "body", "Time for a round", "iconColor", "#FF0000")).getBoolean("success"));
        NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
        Notification reminder = shadowOf(notifications).getNotification(7);
        assertEquals("Round", reminder.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the reminder must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending the delete intent must reach the page as a reminderDismiss event.
        reminder.deleteIntent.send();
        page.reply(dismissed, 5000);

        assertTrue(page.call("EmaPush", "cancelReminderNotification", WebPage.json("id", 7)).getBoolean("success"));
        assertEquals(null, shadowOf(notifications).getNotification(7));
        // A reminder without a channel, or without an id, is refused with success false.
        assertFalse(page.call("EmaPush", "showReminderNotification", WebPage.json("id", 8)).getBoolean("success"));
        assertFalse(page.call("EmaPush", "showReminderNotification", WebPage.json("channel", "reminders")).getBoolean("success"));
    }

    @Test
    public void reminderReceiverTakesOnlyKnownActionNames() throws Exception {
        String clicked = page.listen("EmaPush", "reminderClick");
        // Three action names go out as reminder broadcasts to the app's own package; exactly one
        // of them may produce a reminderClick event.
        for (String name : new String[] {"click", "OPEN", "CLICK"}) {
            page.activity.sendBroadcast(new Intent(EmaPushPlugin.ACTION_NOTIFICATION_REMINDER)
                    .setPackage(page.activity.getPackageName()).putExtra("notificationAction", name));
        }
        WebPage.idle(200);
        assertEquals(1, page.replies(clicked).size());
    }

    @Test
    public void deliveredNotificationsAreListedAndRemoved() throws Exception {
        page.call("EmaPush", "createChannel", WebPage.json("id", "reminders", "name", "Reminders"));
        page.call("EmaPush", "showReminderNotification", WebPage.json("channel", "reminders", "id", 1, "title", "One"));
        page.call("EmaPush", "showReminderNotification", WebPage.json("channel", "reminders", "id", 2, "title", "Two"));

        // Both reminders are listed with their ids and titles.
        String listed = data(page.call("EmaPush", "getDeliveredNotifications", null)).getJSONArray("notifications").toString();
        assertTrue(listed.contains("\"id\":1") && listed.contains("\"title\":\"Two\""));

        // Removal takes a list of objects that hold the ids.
        page.call("EmaPush", "removeDeliveredNotifications", new JSONObject("{\"notifications\":[{\"id\":1}]}"));
        assertEquals(1, data(page.call("EmaPush", "getDeliveredNotifications", null)).getJSONArray("notifications").length());
        page.call("EmaPush", "removeAllDeliveredNotifications", null);
        assertEquals(0, data(page.call("EmaPush", "getDeliveredNotifications", null)).getJSONArray("notifications").length());
    }

    @Test
    public void permissionsResolveAtOnceOrAfterTheSystemPrompt() throws Exception {
        // receive resolves at once with no prompt, while a name outside the known set is rejected.
        assertTrue(page.call("EmaPush", "requestPermission", WebPage.json("permission", "receive")).getBoolean("success"));
        assertEquals("Not a valid permission",
                page.call("EmaPush", "requestPermission", WebPage.json("permission", "camera")).getJSONObject("error").getString("message"));
        String needed = data(page.call("EmaPush", "getNeededPermissions", null)).getJSONArray("neededPermissions").toString();
        // Permissions already held are left out of the needed list.
        assertTrue(needed.contains("phone_state") && needed.contains("battery") && !needed.contains("receive"));

        // Posted because the reply waits until the system prompt answers.
        String call = page.post("EmaPush", "requestPermission", WebPage.json("permission", "phone_state"));
        WebPage.idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertTrue(page.replies(call).isEmpty());
        shadowOf(page.activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The activity's result callback is called by hand with the granted result, which
        // completes the waiting call.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(page.reply(call, 5000).getBoolean("success"));
        assertEquals("GRANTED", data(page.call("EmaPush", "getPermissionStates", null)).getString("phone_state"));

        assertTrue(page.call("EmaPush", "requestPermission", WebPage.json("permission", "battery")).getBoolean("success"));
        // battery opens the system dialog for ignoring battery optimisation for this package
        // instead of a permission prompt.
        Intent dialog = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertEquals("package:net.melbetro.everapp", dialog.getDataString());
    }

    @Test
    public void phoneStateAccessIsToldAndAskedFor() throws Exception {
        assertFalse(data(page.call("EmaPush", "hasPhoneStateAccess", null)).getBoolean("hasAccess"));
        page.call("EmaPush", "requestPhoneStateAccess", null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting through Robolectric is enough to change hasAccess, with no result callback
        // needed.
        assertTrue(data(page.call("EmaPush", "hasPhoneStateAccess", null)).getBoolean("hasAccess"));
    }

    @Test
    public void batteryOptimisationIsToldAndTheDialogOpensOnlyWhenNeeded() throws Exception {
        assertFalse(data(page.call("EmaPush", "ignoresBatteryOptimisation", null)).getBoolean("willIgnore"));
        page.call("EmaPush", "requestIgnoreBatteryOptimisation", null);
        assertEquals("package:net.melbetro.everapp", shadowOf(page.activity.getApplication()).getNextStartedActivity().getDataString());

        // Once the power manager reports the app as ignored, no dialog opens and battery leaves
        // the needed list.
        shadowOf(page.activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("net.melbetro.everapp", true);
        assertTrue(data(page.call("EmaPush", "ignoresBatteryOptimisation", null)).getBoolean("willIgnore"));
        page.call("EmaPush", "requestIgnoreBatteryOptimisation", null);
        assertEquals(null, shadowOf(page.activity.getApplication()).getNextStartedActivity());
        assertFalse(data(page.call("EmaPush", "getNeededPermissions", null)).getJSONArray("neededPermissions").toString().contains("battery"));
    }
}
