package net.melbetro.everapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric and plays the web page's part: posts Capacitor messages to the
 * androidBridge interface and prints each reply. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class StartApp {
    @Test
    public void run() {
        WebPage page = new WebPage();
        System.out.println("EmaPush.ping -> " + page.call("EmaPush", "ping", null));
        System.out.println("EmaPush.getPermissionStates -> " + page.call("EmaPush", "getPermissionStates", null));
        System.out.println("EmaPush.listChannels -> " + page.call("EmaPush", "listChannels", null));
        System.out.println("EmaSiteConfigClient.getSiteConfig -> " + page.call("EmaSiteConfigClient", "getSiteConfig", null));
    }
}
