package net.melbetro.plugin.emapush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class BatteryOptimizationHelper {
    private Context context;

    /**
     * Helper class for managing and reporting full battery optimization status.
     */
    BatteryOptimizationHelper(Context context) {
        this.context = context;
    }

    /**
     *
     * Queries Android if the app is setup to 'Don't optimize' in the battery settings.
     * In short, check if app has battery optimizations turned off.
     *
     * @return true if app IS completely exempt from battery optimization
     */
    public boolean isIgnoringBatteryOptimizations() {
        // True only when the app is fully exempt from battery optimization for this package.
        boolean ignore = false;
        PowerManager pm = (PowerManager)
                this.context.getSystemService(Context.POWER_SERVICE);
        String packageName = this.context.getApplicationContext().getPackageName();
        ignore = pm.isIgnoringBatteryOptimizations(packageName);
        Log.d("EmaPushPower", "Ignoring battery optimisation: " + ignore);
        return ignore;
    }

    public void requestIgnoreBatteryOptimizations() {
        PowerManager powerManager = (PowerManager)
                this.context.getSystemService(Context.POWER_SERVICE);
        String packageName = this.context.getApplicationContext().getPackageName();
        // The system dialog opens only when the app is not yet exempt, and the answer is not
        // waited for.
        if (powerManager.isIgnoringBatteryOptimizations(packageName) == false) {

            Log.d("EmaPushPower", "Requesting to ignore battery optimization for " +
                    packageName);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // This action expects the "package:" URI of the app.
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }
}
