package net.melbetro.plugin.emapush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Records BOOT_COMPLETED, so the app can tell whether the device booted since it last asked.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String PREFERENCES = "EmaPushBoot";
    private static final String KEY_BOOT_DETECTED = "bootDetected";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            preferences(context).edit().putBoolean(KEY_BOOT_DETECTED, true).apply();
        }
    }

    /**
     * Tells whether a boot was recorded since the last check, and clears the record.
     */
    public static boolean isBootDetected(Context context) {
        SharedPreferences preferences = preferences(context);
        boolean bootDetected = preferences.getBoolean(KEY_BOOT_DETECTED, false);
        preferences.edit().remove(KEY_BOOT_DETECTED).apply();
        return bootDetected;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
