package net.melbetro.plugin.emapush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Any state other than Armed, including null, is sent as WD_NOT_ARMED.
 */
public class WatchdogClient {

    // Constants
    private static final String TAG = "EmaPushWatchdogClient";
    private static final String WD_ARMED = "WD_ARMED";
    private static final String WD_NOT_ARMED = "WD_NOT_ARMED";


    // Methods

    public static void sendPing(Context context, WatchdogState state) {

        // Map state
        String wdStateString = state == WatchdogState.Armed ? WD_ARMED : WD_NOT_ARMED;

        // Construct intent
        Intent intent = new Intent();
        intent.setAction("net.melbetro.emawatchdog.ping");
        intent.setComponent(new ComponentName("net.melbetro.emawatchdog_managed", "net.melbetro.emawatchdog.PingReceiver"));
        // With an explicit component, this flag lets the broadcast reach a watchdog app that has
        // never been started or was force-stopped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("EXTRA_WD_STATE", wdStateString);  // Possible values: WD_ARMED, WD_NOT_ARMED.
        intent.putExtra("EXTRA_WD_USERNAME", "N/A");
        intent.putExtra("EXTRA_WD_COMPANY_NAME", "N/A");
        intent.putExtra("EXTRA_WD_EMA_VERSION", "v2");
        intent.putExtra("EXTRA_WD_IS_DEV_SYSTEM", false);

        // Send ping to managed watchdog package
        context.sendBroadcast(intent);

        // Send ping to plain watchdog package
        intent.setComponent(ComponentName.unflattenFromString("net.melbetro.emawatchdog/.PingReceiver"));
        // The same intent is reused with only the component changed, so both packages get
        // identical extras. The short form expands to net.melbetro.emawatchdog.PingReceiver in the
        // plain package.
        context.sendBroadcast(intent);

        // Log
        Log.d(TAG, "Sent pings with state: " + wdStateString);
    }
}
