/*
 * Harness for one test, with one EmaServers object answering both the API and alert server URLs.
 * It also holds a WebPage driving the Capacitor bridge and an OnlineMonitorService created by
 * Robolectric, whose binder is returned for binds to that component. The constructor registers,
 * sets both server URLs to the one server and sets the phone number, so tests only need login().
 * push and alertArrives deliver Firebase data messages straight to a new MessagingService on the
 * calling thread.
 */
package net.melbetro.everapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import net.melbetro.plugin.emapush.MessagingService;
import net.melbetro.plugin.emapush.OnlineMonitorService;
import net.melbetro.stubs.EmaServers;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app started through the web page, pointed at the server stand-in, with the monitor service
 * that Android would create and bind; login() logs user u1 in.
 */
public class LoggedInApp {
    public static final String USER = "u1";
    public final EmaServers servers;
    public final WebPage page;
    public final ServiceController<OnlineMonitorService> monitor;
    public final Application app = RuntimeEnvironment.getApplication();

    public LoggedInApp() throws Exception {
        // These are the tokens login() sends. MonitorTest reassigns the server's token fields to
        // other strings and back.
        servers = new EmaServers("api-token", "alert-token");
        page = new WebPage();
        monitor = Robolectric.buildService(OnlineMonitorService.class).create();
        // Robolectric hands this binder to bindService for the component, so the plugin binds to
        // the same service instance the tests drive through monitor.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OnlineMonitorService.class), monitor.get().onBind(null));
        page.call("EmaPush", "register", null);
        // Both base URLs point at the same server, which answers API and alert requests alike.
        page.call("EmaPush", "setServerUrls", WebPage.json("asBaseUrl", servers.url(), "upsBaseUrl", servers.url()));
        page.call("EmaPush", "setPhoneNumber", WebPage.json("phoneNumber", "+358401234567"));
    }

    public JSONObject login() {
        JSONObject reply = page.call("EmaPush", "setAuthenticationData", WebPage.json("isAuthenticated", true,
                "userId", USER, "apiToken", "api-token", "alertServerToken", "alert-token"));
        // Login is done only when the server has recorded u1 as present; the wait gives up after
        // 5000 ms.
        WebPage.until(() -> servers.presentUsers.containsKey(USER), 5000);
        return reply;
    }

    /** Starts the monitor service as Android would on the plugin's startService. */
    public void startMonitor() {
        // Takes the intent the plugin passed to startService and delivers it with flags 0 and
        // start id 1. The 50 ms idle lets the first work of the start complete.
        monitor.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        WebPage.idle(50);
    }

    /** The notification shown on the channel, or null. */
    public Notification posted(String channel) {
        // Returns the first active notification on the channel, and null when none is shown.
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (channel.equals(shown.getNotification().getChannelId())) {
                return shown.getNotification();
            }
        }
        return null;
    }

    /** Hands a push to the app as Play services would. */
    public static void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Each push gets a fresh message id built from System.nanoTime().
        bundle.putString("google.message_id", "m" + System.nanoTime());
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        new MessagingService().onMessageReceived(new RemoteMessage(bundle));
    }

    /** The alert server gets the alert and the app its AlertUpdate push. */
    public void alertArrives(JSONObject alert) throws Exception {
        // The alert is stored on the server before the push is sent, so the fetch the push
        // triggers finds it.
        servers.putAlert(alert);
        JSONObject alertsrv = alert.getJSONObject("alertsrv");
        // RemoteMessage data holds only strings, so version and timestamp are converted: version 1
        // becomes "1".
        push("type", "AlertUpdate", "alertId", alert.getString("alarmID"), "baseUrl", servers.url(),
                "version", String.valueOf(alertsrv.getInt("version")), "timestamp", String.valueOf(alertsrv.getLong("timestamp")));
    }

    public void stop() {
        servers.stop();
    }

    /** An alert in the shape the alert server hands out. */
    public static JSONObject alert(String id, String type, int version, String state, long timestamp) {
        try {
            return new JSONObject()
                    .put("alarmID", id)
                    .put("alarmType", type)
                    .put("deviceName", "Door " + id)
                    .put("place", "Room 12")
                    .put("devicePrefixClass", "12-1")
                    .put("alarmGroup", 1)
                    .put("alarmNode", 3)
                    .put("msg", new org.json.JSONArray().put(new JSONObject().put("langID", "EN").put("alarmType", "Door open")))
                    .put("alertsrv", new JSONObject().put("version", version).put("state", state)
                            .put("timestamp", timestamp).put("startedBy", ""));
        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException, which is turned into an
            // AssertionError to fail the test.
            throw new AssertionError(e);
        }
    }
}
