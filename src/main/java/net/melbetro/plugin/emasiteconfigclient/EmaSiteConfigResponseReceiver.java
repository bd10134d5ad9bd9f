package net.melbetro.plugin.emasiteconfigclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the site config app's reply to a request and hands it to the loaded plugin.
 */
public class EmaSiteConfigResponseReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    EmaSiteConfigClientPlugin plugin = EmaSiteConfigClientPlugin.plugin;
    if (plugin == null) {
      Log.d("EMA_SCC", "Response before the plugin loaded, dropped");
      return;
    }
    plugin.handleResponse(intent.getStringExtra("EXTRA_REQUEST_ID"), intent.getStringExtra("EXTRA_SITE_CONFIG"));
  }
}
