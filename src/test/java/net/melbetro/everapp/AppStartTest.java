/*
 * Checks what the app offers the page right after start, with no login. The checks cover the ping
 * reply, the EmaSiteConfigClient plugin on the bridge and four notification channels, then a
 * channel create, list and delete round trip through EmaPush calls, and the boot flag that
 * BootReceiver stores and clears.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class AppStartTest {
    @Test
    public void startsWithBothPluginsAndAnswersPing() throws Exception {
        WebPage page = new WebPage();

        assertTrue(page.call("EmaPush", "ping", null).getBoolean("success"));
        assertNotNull(page.activity.getBridge().getPlugin("EmaSiteConfigClient"));
        NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
        // These four channel ids must exist right after start.
        for (String channel : new String[] {"ema-alerts", "ema-about-to-autologout", "ema-autologout", "ema-autologout-timeout"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
    }

    @Test
    public void channelsAreCreatedListedAndDeleted() throws Exception {
        WebPage page = new WebPage();

        JSONObject created = page.call("EmaPush", "createChannel",
                WebPage.json("id", "reminders", "name", "Reminders", "importance", 3, "sound", ""));
        assertTrue(created.getBoolean("success"));
        JSONObject listed = page.call("EmaPush", "listChannels", null);
        // The serialized array is searched for the exact id pair, so a channel with a longer id
        // such as "reminders2" would not match.
        assertTrue(listed.getJSONObject("data").getJSONArray("channels").toString().contains("\"id\":\"reminders\""));

        assertTrue(page.call("EmaPush", "deleteChannel", WebPage.json("id", "reminders")).getBoolean("success"));
        listed = page.call("EmaPush", "listChannels", null);
        assertTrue(!listed.getJSONObject("data").getJSONArray("channels").toString().contains("\"id\":\"reminders\""));

        // An id without a name is rejected before any channel is created.
        JSONObject rejected = page.call("EmaPush", "createChannel", WebPage.json("id", "nameless"));
        assertEquals(false, rejected.getBoolean("success"));
    }

    @Test
    public void bootIsReportedOnceAfterBootCompleted() throws Exception {
        WebPage page = new WebPage();
        assertEquals(false, page.call("EmaPush", "checkBootStatus", null).getJSONObject("data").getBoolean("bootDetected"));

        // setPackage limits the broadcast to the app's own receivers, and the idle lets
        // BootReceiver run before the next query.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(page.activity.getPackageName()));
        WebPage.idle(10);

        assertEquals(true, page.call("EmaPush", "checkBootStatus", null).getJSONObject("data").getBoolean("bootDetected"));
        // The second query reports false because isBootDetected removes the stored flag as it
        // reads it.
        assertEquals(false, page.call("EmaPush", "checkBootStatus", null).getJSONObject("data").getBoolean("bootDetected"));
    }
}
