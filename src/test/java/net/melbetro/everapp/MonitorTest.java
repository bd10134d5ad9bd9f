/*
 * Tests of OnlineMonitorService: its foreground notification, the online state sent to the page as
 * onlineStatusUpdated, and watchdog ping broadcasts. They also check how revoking the server
 * tokens moves the state to NoPush and Offline and back to Online. ticks() advances the main
 * looper clock in 30-second steps and waits after each step until the server's request count stops
 * growing. The plugin package is instrumented so that its clock follows the looper.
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
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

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

/** The plugin's classes are instrumented here so that their clock is the looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class},
        instrumentedPackages = "net.melbetro.plugin.emapush")
public class MonitorTest {
    Sounds sounds;
    LoggedInApp app;

    @Before
    public void start() throws Exception {
        sounds = new Sounds();
        app = new LoggedInApp();
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        app.stop();
    }

    // Each tick advances 30 seconds. The loop then idles 250 ms at a time until two reads of the
    // request count match, so one tick's requests are answered before the next begins.
    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // let the tick's requests be answered before the next one
            int seen;
            do {
                seen = app.servers.requests.size();
                WebPage.idle(250);
            } while (seen != app.servers.requests.size());
            WebPage.idle(150);
        }
    }

    List<String> states(String callbackId) {
        // Maps each reply to its data.onlineState, so the list holds every reported state in
        // order.
        return app.page.replies(callbackId).stream().map(r -> r.optJSONObject("data").optString("onlineState")).collect(Collectors.toList());
    }

    List<String> watchdogPings() {
        // Keeps only watchdog ping broadcasts, in send order, mapped to their EXTRA_WD_STATE
        // value.
        return shadowOf(app.app).getBroadcastIntents().stream()
                .filter(i -> "net.melbetro.emawatchdog.ping".equals(i.getAction()))
                .map(i -> i.getStringExtra("EXTRA_WD_STATE"))
                .collect(Collectors.toList());
    }

    @Test
    public void monitorNotifiesAndPingsTheWatchdogs() throws Exception {
        String online = app.page.listen("EmaPush", "onlineStatusUpdated");
        app.login();
        app.startMonitor();

        assertEquals("OnlineMonitorServiceChannel", shadowOf(app.monitor.get()).getLastForegroundNotification().getChannelId());
        assertEquals(List.of("Online"), states(online));
        // Starting the monitor sends two WD_ARMED pings, and two more seconds of looper time bring
        // the total to six.
        assertEquals(List.of("WD_ARMED", "WD_ARMED"), watchdogPings());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(6, watchdogPings().size());

        app.monitor.destroy();
        List<String> pings = watchdogPings();
        // Destroying the service sends WD_NOT_ARMED as its last ping.
        assertEquals("WD_NOT_ARMED", pings.get(pings.size() - 1));
    }

    @Test
    public void onlineStateFollowsPresenceAndAlertFetchAges() throws Exception {
        String online = app.page.listen("EmaPush", "onlineStatusUpdated");
        app.login();
        app.startMonitor();
        // With the API token revoked, five ticks (150 seconds) are enough for the state to drop
        // from Online to NoPush.
        app.servers.apiToken = "revoked";

        ticks(5);
        assertEquals(List.of("Online", "NoPush"), states(online));

        app.servers.alertServerToken = "revoked";
        app.page.call("EmaPush", "setAlertMinimumVolume", WebPage.json("volumePercentage", 80));
        AudioManager audio = app.app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The load count is read before the offline period, so the check further down counts only
        // the sounds loaded during it.
        int loads = sounds.loads.get();
        app.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        try {
            ticks(10);
        } finally {
            app.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            WebPage.idle(10);
        }
        assertEquals(List.of("Online", "NoPush", "Offline"), states(online));
        // Three offline sounds are loaded during the ten ticks but not played while the call is in
        // progress.
        assertEquals(loads + 3, sounds.loads.get());
        // the offline sounds not played during the call leave the volume as it was
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Restoring both tokens brings the state back to Online within two ticks.
        app.servers.apiToken = "api-token";
        app.servers.alertServerToken = "alert-token";
        ticks(2);
        assertEquals(List.of("Online", "NoPush", "Offline", "Online"), states(online));
    }
}
