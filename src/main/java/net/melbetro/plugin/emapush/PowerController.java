/*
 * Checks and requests exemption from Android battery optimisation for the app's own package,
 * through the context given at construction. Both methods consult PowerManager only on API 23 and
 * above. Below that, the app counts as already exempt and no request is made.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class PowerController {

    // Constants
    private static final String TAG = "EmaPushPower";

    // Attributes
    private Context context;


    PowerController(Context context) {
        this.context = context;
    }

    public boolean ignoresBatteryOptimisation() {

        // Get current ignoring state
        boolean ignores = true;
        // Battery optimisation does not exist below API 23, so ignores keeps its default of true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            ignores = powerManager.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
        }

        // Log and return result
        Log.d(TAG, "Ignoring battery optimisation: " + ignores);
        return ignores;
    }

    public void requestIgnoreBatteryOptimisation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getApplicationContext().getPackageName();
            // The system dialog starts only while the app is not yet exempt, so calls made after
            // the user has agreed open nothing.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // Show dialog only if we're not ignoring
                Log.d(TAG, "Requesting to ignore battery optimization for " + packageName);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // NEW_TASK is needed because the context may not be an Activity;
                // EXCLUDE_FROM_RECENTS keeps the dialog out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
