package net.melbetro.plugin.emapush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Keeps the latest call state from PHONE_STATE broadcasts; idle until one says otherwise.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state != null) {
            callState = state;
        }
    }
}
