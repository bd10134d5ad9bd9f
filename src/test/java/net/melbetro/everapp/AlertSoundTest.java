/*
 * Robolectric tests of how alert pushes become sounds, notifications and page events. Before each
 * test a fresh Sounds recorder is created, the app logs in as u1, and a listener for EmaPush
 * alertListUpdated is opened before any alert arrives; the server is stopped after each test. Each
 * test sets plugin options through page calls, delivers an alert with alertArrives, and waits for
 * either the posted notification or a listener reply containing the alert id. It then checks the
 * player's data source, whether it played, and stream volumes read back through AudioManager.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class AlertSoundTest {
    Sounds sounds;
    LoggedInApp app;
    String alerts;

    @Before
    public void start() throws Exception {
        sounds = new Sounds();
        app = new LoggedInApp();
        app.login();
        // The listener is opened here, before any alert, so every alert-list reply is recorded and
        // can be awaited by id.
        alerts = app.page.listen("EmaPush", "alertListUpdated");
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void backgroundAlertIsNotifiedWithSoundAndFlushedOnResume() throws Exception {
        // Pausing the activity puts the app in the background. The alert then goes to a
        // notification, and no listener reply arrives until resume.
        app.page.controller.pause();

        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 1, "AVAILABLE", 1000));

        // Push handling runs asynchronously, so the test polls for up to 5000 ms instead of
        // checking at once.
        WebPage.until(() -> app.posted("ema-alerts") != null, 5000);
        Notification notification = app.posted("ema-alerts");
        assertEquals("One available alert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(net.melbetro.plugin.emapush.R.layout.notification_compact, notification.contentView.getLayoutId());
        assertEquals(net.melbetro.plugin.emapush.R.layout.notification_multiline, notification.bigContentView.getLayoutId());
        // Without alert type properties, the alert plays sound_1.mp3.
        assertEquals(Sounds.asset("sound_1.mp3"), sounds.alertPlayer().getDataSource());
        assertTrue(Sounds.played(sounds.alertPlayer()));
        assertTrue(app.page.replies(alerts).isEmpty());

        // On resume the queued alert list is delivered to the page and the alert notification is
        // removed.
        app.page.controller.resume();

        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
        assertEquals(null, app.posted("ema-alerts"));
    }

    @Test
    public void notificationStringsNameTheAlerts() throws Exception {
        // All five notification strings are required together. Passing only oneAlertContentTitle
        // is rejected with a message naming manyAlertsContentTitle, and the full set succeeds.
        JSONObject rejected = app.page.call("EmaPush", "setNotificationStrings", WebPage.json("oneAlertContentTitle", "Yksi"));
        assertEquals("manyAlertsContentTitle: invalid input", rejected.getJSONObject("error").getString("message"));
        assertTrue(app.page.call("EmaPush", "setNotificationStrings", WebPage.json("oneAlertContentTitle", "Yksi hälytys",
                "manyAlertsContentTitle", "hälytystä", "alertContentText", "Avaa sovellus",
                "onlineMonitorContentTitle", "Valvonta", "onlineMonitorContentText", "Yhteydessä")).getBoolean("success"));
        app.page.controller.pause();

        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 1, "AVAILABLE", 1000));
        WebPage.until(() -> app.posted("ema-alerts") != null, 5000);
        assertEquals("Yksi hälytys", app.posted("ema-alerts").extras.getString(Notification.EXTRA_TITLE));
        app.alertArrives(LoggedInApp.alert("A2", "FIRE", 1, "AVAILABLE", 2000));
        // With two alerts the title is the count followed by the many-alerts string: "2
        // hälytystä".
        WebPage.until(() -> "2 hälytystä".equals(app.posted("ema-alerts").extras.getString(Notification.EXTRA_TITLE)), 5000);
        assertTrue(app.posted("ema-alerts").extras.getString(Notification.EXTRA_TEXT).startsWith("Avaa sovellus"));
    }

    @Test
    public void alertTypePriorityChoosesTheSoundAndMinimumVolumeRaisesIt() throws Exception {
        // INFO gets priority 5 with SOUND5, and FIRE gets priority 1 with SOUND3. The player
        // sources that follow show SOUND5 loads sound_5.mp3 and SOUND3 loads sound_3.mp3.
        app.page.call("EmaPush", "setAlertTypeProperties", WebPage.json("properties", WebPage.json(
                "FIRE", WebPage.json("priority", 1, "sound", "SOUND3"),
                "INFO", WebPage.json("priority", 5, "sound", "SOUND5"))));
        app.page.call("EmaPush", "setAlertMinimumVolume", WebPage.json("volumePercentage", 80));
        AudioManager audio = app.app.getSystemService(AudioManager.class);
        // Both streams start at volume 1 so the raise to the 80 % minimum can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);

        app.alertArrives(LoggedInApp.alert("A1", "INFO", 1, "AVAILABLE", 1000));
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
        assertEquals(Sounds.asset("sound_5.mp3"), sounds.alertPlayer().getDataSource());
        // The INFO alert is raised on STREAM_MUSIC to max * 80 / 100 with integer division; a
        // maximum of 15 gives 12.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.alertArrives(LoggedInApp.alert("A2", "FIRE", 1, "AVAILABLE", 2000));
        app.page.await(alerts, r -> r.toString().contains("A2"), 5000);
        assertEquals(Sounds.asset("sound_3.mp3"), sounds.alertPlayer().getDataSource());
        // The FIRE alert is raised on STREAM_ALARM instead, by the same formula.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void ownStartedAlertMutesNonCriticalSoundWhenAsked() throws Exception {
        app.page.call("EmaPush", "setMutedOnStartedAlert", WebPage.json("mutedOnStartedAlert", true));
        JSONObject started = LoggedInApp.alert("A1", "INFO", 1, "STARTED", 1000);
        // The alert counts as started by this user because startedBy is u1.
        started.getJSONObject("alertsrv").put("startedBy", LoggedInApp.USER);
        app.alertArrives(started);
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);

        app.alertArrives(LoggedInApp.alert("A2", "INFO", 1, "AVAILABLE", 2000));
        app.page.await(alerts, r -> r.toString().contains("A2"), 5000);

        // The later INFO alert's sound is loaded but not played, since the user's own started
        // alert mutes it.
        assertEquals(Sounds.asset("sound_1.mp3"), sounds.alertPlayer().getDataSource());
        assertFalse(Sounds.played(sounds.alertPlayer()));
    }

    @Test
    public void alertSoundRepeatsAfterTheConfiguredPeriod() throws Exception {
        app.page.call("EmaPush", "setAlertSoundProperties", WebPage.json("periodSeconds", 10));
        app.alertArrives(LoggedInApp.alert("A1", "INFO", 1, "AVAILABLE", 1000));
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
        // The load count is read after the first play, so the next comparison counts only the
        // repeat.
        int loads = sounds.loads.get();

        // Advancing the main looper's clock by the 10-second period triggers exactly one more
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(loads + 1, sounds.loads.get());
    }

    @Test
    public void callInProgressSilencesOnlyNonCriticalAlerts() throws Exception {
        // Priority 0 makes FIRE the alert type that a call does not silence, while INFO stays
        // silenced.
        app.page.call("EmaPush", "setAlertTypeProperties", WebPage.json("properties", WebPage.json(
                "FIRE", WebPage.json("priority", 0, "sound", "SOUND2"))));
        app.page.call("EmaPush", "setAlertMinimumVolume", WebPage.json("volumePercentage", 80));
        AudioManager audio = app.app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The offhook broadcast sets PhoneStateReceiver's static callState. That field outlives
        // the test, so the finally block must set it back to idle.
        app.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        try {
            app.alertArrives(LoggedInApp.alert("A1", "INFO", 1, "AVAILABLE", 1000));
            app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
            assertFalse(Sounds.played(sounds.alertPlayer()));
            // the unplayed sound leaves the volume as it was
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            app.alertArrives(LoggedInApp.alert("A2", "FIRE", 1, "AVAILABLE", 2000));
            app.page.await(alerts, r -> r.toString().contains("A2"), 5000);
            // The FIRE alert still plays during the call.
            assertTrue(Sounds.played(sounds.alertPlayer()));
        } finally {
            app.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            // Idling lets the idle broadcast be delivered before the next test starts.
            WebPage.idle(10);
        }
    }
}
