/*
 * Tests of the autologout state machine as seen by the server. Each transition is sent as a PUT to
 * /api/present-users/u1/autologout, and state() reads clientAutologoutState from the latest body
 * stored for u1. setAuthenticationExpirationTime arms autologout, and the AboutToAutologout and
 * Autologout pushes move it on. The tests check the notification, the page event and the server's
 * present-user list at each step. Notification permission is granted before each test so that
 * posted() can find the notifications.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class AutologoutTest {
    LoggedInApp app;

    @Before
    public void start() throws Exception {
        app = new LoggedInApp();
        // Without POST_NOTIFICATIONS no notification would be posted, and posted() would return
        // null.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void autologoutGoesThroughItsStates() throws Exception {
        app.login();
        app.startMonitor();
        String autologout = app.page.listen("EmaPush", "autologout");
        // The expiry is one hour ahead, so the schedule is armed rather than expired.
        long expiry = System.currentTimeMillis() + 3600_000L;
        app.page.call("EmaPush", "setAuthenticationExpirationTime", WebPage.json("expirationTime", expiry, "userId", LoggedInApp.USER,
                "autologoutTitle", "Logout", "aboutToAutologoutMessage", "Soon logged out",
                "autologoutMessage", "Logged out", "autologoutTimeoutMessage", "Timed out"));
        WebPage.until(() -> "Armed".equals(state()), 5000);
        // The server receives the expiry unchanged as authExpirationTime.
        assertEquals(expiry, app.servers.autologout.get(LoggedInApp.USER).getLong("authExpirationTime"));

        app.push("type", "AboutToAutologout", "userId", LoggedInApp.USER);
        WebPage.until(() -> "AboutToLogout".equals(state()), 5000);
        assertEquals("Soon logged out", app.posted("ema-about-to-autologout").extras.getString(Notification.EXTRA_TEXT));

        app.push("type", "Autologout", "userId", LoggedInApp.USER);
        WebPage.until(() -> "Unarmed".equals(state()), 5000);
        // The page listener must get an autologout event within 5000 ms.
        app.page.reply(autologout, 5000);
        assertEquals("Logged out", app.posted("ema-autologout").extras.getString(Notification.EXTRA_TEXT));
        // The logout also removes u1 from the server's present users.
        WebPage.until(() -> app.servers.presentUsers.isEmpty(), 5000);

        app.page.call("EmaPush", "dismissAutologoutNotification", null);
        assertEquals(null, app.posted("ema-autologout"));
    }

    String state() {
        JSONObject reported = app.servers.autologout.get(LoggedInApp.USER);
        // Returns null before any report and "" when a report lacks clientAutologoutState.
        return reported == null ? null : reported.optString("clientAutologoutState");
    }

    long autologoutReports() {
        // Counts requests by exact method and path, so only the autologout reports for u1 are
        // counted.
        return app.servers.requests.stream().filter(r -> r.equals("PUT /api/present-users/u1/autologout")).count();
    }

    @Test
    public void autologoutIgnoresRepeatsPastTimesAndOtherUsers() throws Exception {
        app.login();
        long expiry = System.currentTimeMillis() + 3600_000L;
        JSONObject schedule = WebPage.json("expirationTime", expiry, "userId", LoggedInApp.USER);
        app.page.call("EmaPush", "setAuthenticationExpirationTime", schedule);
        WebPage.until(() -> autologoutReports() == 1, 5000);

        // Sending the same schedule again, and a push for another user, must not add a report or
        // change state from Armed.
        app.page.call("EmaPush", "setAuthenticationExpirationTime", schedule);
        app.push("type", "AboutToAutologout", "userId", "someone-else");
        WebPage.idle(500);
        assertEquals(1, autologoutReports());
        assertEquals("Armed", state());

        // This expiry is far in the past, so it unarms autologout with a second report instead of
        // arming it.
        app.page.call("EmaPush", "setAuthenticationExpirationTime", WebPage.json("expirationTime", 1_000_000_000_000L, "userId", LoggedInApp.USER));
        WebPage.until(() -> autologoutReports() == 2 && "Unarmed".equals(state()), 5000);
        // While unarmed, an AboutToAutologout push changes nothing, so the count stays at 2.
        app.push("type", "AboutToAutologout", "userId", LoggedInApp.USER);
        WebPage.idle(500);
        assertEquals(2, autologoutReports());

        app.page.call("EmaPush", "setAuthenticationExpirationTime", schedule);
        WebPage.until(() -> autologoutReports() == 3, 5000);
        // A reset after rearming sends the fourth report and leaves the state Unarmed.
        app.page.call("EmaPush", "resetAuthenticationExpirationTime", null);
        WebPage.until(() -> autologoutReports() == 4 && "Unarmed".equals(state()), 5000);
    }

    @Test
    public void monitorTimeoutLogsOut() throws Exception {
        app.login();
        app.startMonitor();
        String autologout = app.page.listen("EmaPush", "autologout");
        app.page.call("EmaPush", "setAuthenticationExpirationTime",
                WebPage.json("expirationTime", System.currentTimeMillis() + 3600_000L, "userId", LoggedInApp.USER,
                        "autologoutTimeoutMessage", "Timed out"));
        WebPage.until(() -> "Armed".equals(state()), 5000);

        // Calls the service's foreground-service timeout callback directly, as Android does when
        // the data-sync time limit runs out. The callback gets start id 1 and type DATA_SYNC.
        app.monitor.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        app.page.reply(autologout, 5000);
        // A timeout logout posts on its own channel with the timeout message.
        assertEquals("Timed out", app.posted("ema-autologout-timeout").extras.getString(Notification.EXTRA_TEXT));
    }
}
