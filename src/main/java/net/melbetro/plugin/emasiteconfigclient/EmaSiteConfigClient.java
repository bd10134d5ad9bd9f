/*
 * Asks an installed site config app for its configuration by sending an explicit broadcast.
 * getSiteConfig picks the first installed package whose name starts with the variant prefix, or
 * else the default package, and targets that package's EmaSiteConfigReceiver. It sends only if the
 * package manager resolves that receiver. It returns a fresh random request id, or an empty string
 * when nothing would receive the broadcast, and reads no reply.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Requests the site configuration from an installed site config app via an explicit broadcast.
 */
public class EmaSiteConfigClient {
    private static final String TAG = "EMA_SCC";

    private Context context;

    /**
     * Constructor.
     *
     * @param context        The context
     */
    EmaSiteConfigClient(Context context) {
        this.context = context;
    }

    public String getSiteConfig() {
        Log.d(TAG, "Executing getSiteConfig");

        // The id goes into the intent as EXTRA_REQUEST_ID and is also the return value, so the
        // caller holds the same id the receiver gets.
        String requestId = UUID.randomUUID().toString();
        Intent siteConfigIntent = new Intent();
        siteConfigIntent.setAction("net.melbetro.ema.siteconfig.request");
        siteConfigIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        // Lets the broadcast reach a package that is installed but stopped.
        siteConfigIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        siteConfigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Falls back to the default site config package when no variant is installed
        String packageName = "net.melbetro.ema.siteconfig";
        // With several variants installed, the first one in the package manager's list wins. The
        // default name has no trailing dot, so it never matches the prefix.
        for (int i = 0; i < packages.size(); i++) {
            String candidate = packages.get(i).packageName;
            if (candidate.startsWith("net.melbetro.ema.siteconfig.")) {
                Log.d(TAG, "Found installed site config app: " + candidate);
                packageName = candidate;
                break;
            }
        }

        // The leading dot makes the class relative to the package, e.g.
        // net.melbetro.ema.siteconfig.EmaSiteConfigReceiver.
        String url = packageName + "/.EmaSiteConfigReceiver";
        Log.d(TAG, "Requesting site config with explicit broadcast from " + url);
        siteConfigIntent.setComponent(ComponentName.unflattenFromString(url));

        // Confirms the explicit component exists before sending, so a missing app yields no
        // request id.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(siteConfigIntent, 0);
        if (receivers == null || receivers.size() == 0) {
            Log.d(TAG, "getSiteConfig has no receivers");
            return "";
        }

        Log.d(TAG, "getSiteConfig has receivers: " + receivers.size());
        context.sendBroadcast(siteConfigIntent);
        return requestId;
    }
}
