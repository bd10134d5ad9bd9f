/*
 * Sends a watchdog ping broadcast that carries the armed state plus fixed extras. The same intent
 * goes first to one receiver component and then, with only the component changed, to a second one.
 */
package net.melbetro.plugin.emapush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class WatchdogPinger {
  public static void sendPings(Context context, WatchdogState state) {
    String sState = "";
    // Only Armed maps to WD_ARMED; any other value, including null, sends WD_NOT_ARMED.
    if (state == WatchdogState.Armed) {
      sState = "WD_ARMED";
    } else {
      sState = "WD_NOT_ARMED";
    }
    Intent intentPing = new Intent();
    intentPing.setAction("net.melbetro.emawatchdog.ping");
    intentPing.setComponent(new ComponentName("net.melbetro.emawatchdog_managed", "net.melbetro.emawatchdog.PingReceiver"));
    // Lets the broadcast reach the receiver even when its package is in the stopped state.
    intentPing.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    intentPing.putExtra("EXTRA_WD_STATE", sState);
    intentPing.putExtra("EXTRA_WD_USERNAME", "N/A");
    intentPing.putExtra("EXTRA_WD_COMPANY_NAME", "N/A");
    intentPing.putExtra("EXTRA_WD_EMA_VERSION", "v2");
    intentPing.putExtra("EXTRA_WD_IS_DEV_SYSTEM", false);
    // ping pro EMA-managovaný watchdog
    context.sendBroadcast(intentPing);

    // ping pro default watchdog
    intentPing.setComponent(ComponentName.unflattenFromString("net.melbetro.emawatchdog/.PingReceiver"));
    // The intent object is reused, so this second receiver gets the same action, flag and extras
    // as the first.
    context.sendBroadcast(intentPing);
    Log.d("EmaPushWatchdogClient", "Sent pings with state: " + sState);
  }
}
