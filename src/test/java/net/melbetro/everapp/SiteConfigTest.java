/*
 * Checks the EmaSiteConfigClient plugin, which asks a separately installed site config app for its
 * configuration by broadcast and hands the answer to the page. Packages are installed into
 * Robolectric's package manager with a receiver named after the package. The request broadcasts
 * are read back from the application's sent broadcasts. The answer goes back as a broadcast to the
 * app's own package carrying the same request id, and the page receives it as a newSiteConfig
 * event.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class SiteConfigTest {
    // JUnit makes a new test instance for each test, so each test gets its own page.
    WebPage page = new WebPage();

    /** Installs a site config app with its request receiver, as the other program would be. */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        // The receiver class name is the package name plus .EmaSiteConfigReceiver, and the request
        // is expected to be addressed to this class.
        receiver.name = packageName + ".EmaSiteConfigReceiver";
        receiver.applicationInfo = info.applicationInfo;
        info.receivers = new ActivityInfo[] {receiver};
        shadowOf(page.activity.getPackageManager()).installPackage(info);
    }

    // Only broadcasts with the request action count; anything else the app sends is left out.
    List<Intent> requests() {
        return shadowOf(page.activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "net.melbetro.ema.siteconfig.request".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void requestIsSentAndTheReplyReachesThePage() throws Exception {
        install("net.melbetro.ema.siteconfig");
        String siteConfig = page.listen("EmaSiteConfigClient", "newSiteConfig");

        // The call answers at once with the id that links the request to its later response.
        String requestId = page.call("EmaSiteConfigClient", "getSiteConfig", null).getJSONObject("data").getString("requestId");

        Intent request = requests().get(0);
        assertEquals(requestId, request.getStringExtra("EXTRA_REQUEST_ID"));
        assertEquals("net.melbetro.ema.siteconfig.EmaSiteConfigReceiver", request.getComponent().getClassName());
        // The response must carry the same request id for the page to receive it.
        page.activity.sendBroadcast(new Intent("net.melbetro.ema.siteconfig.response").setPackage(page.activity.getPackageName())
                .putExtra("EXTRA_REQUEST_ID", requestId).putExtra("EXTRA_SITE_CONFIG", "{\"site\":\"north\"}"));
        JSONObject reply = page.reply(siteConfig, 5000).getJSONObject("data");
        assertEquals(requestId, reply.getString("requestId"));
        assertEquals("{\"site\":\"north\"}", reply.getString("siteConfig"));
    }

    @Test
    public void variantIsPreferredAndNoneInstalledSendsNothing() throws Exception {
        JSONObject none = page.call("EmaSiteConfigClient", "getSiteConfig", null).getJSONObject("data");
        // With no site config app installed, the request id is null and no broadcast is sent.
        assertTrue(none.isNull("requestId"));
        assertTrue(requests().isEmpty());

        install("net.melbetro.ema.siteconfig");
        // With the base package and the .north variant both installed, the request goes to the
        // variant.
        install("net.melbetro.ema.siteconfig.north");
        assertFalse(page.call("EmaSiteConfigClient", "getSiteConfig", null).getJSONObject("data").isNull("requestId"));
        assertEquals("net.melbetro.ema.siteconfig.north", requests().get(0).getComponent().getPackageName());
    }
}
