/*
 * Exposes site-config fetching to Capacitor JavaScript. getSiteConfig returns only a request id at
 * once; the config arrives later through handleResponse as a newSiteConfig event. load stores the
 * instance statically and builds the implementation, so it must run before either method.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EmaSiteConfigClient")
public class EmaSiteConfigClientPlugin extends Plugin {
  
  /**
   * Holds the most recently loaded instance, set in load.
   */
  static EmaSiteConfigClientPlugin plugin;

  private EmaSiteConfigClient implementation;
  
  @PluginMethod
  public void getSiteConfig(PluginCall call) {

    String requestId = implementation.getSiteConfig();
    JSObject ret = new JSObject();
    // An empty request id reaches JavaScript as null rather than as an empty string.
    if (requestId.isEmpty()) {
      ret.put("requestId", null);
    } else {
      ret.put("requestId", requestId);
    }
    call.resolve(ret);
  }


  public void handleResponse(String requestId, String siteConfig) {
    // presmerováno na Capacitor pluginu
    Log.d("EMA_SCC", "Response: " + siteConfig);

    JSObject ret = new JSObject();
    // Pairing the id with the config lets listeners match each event to its request.
    ret.put("requestId", requestId);
    ret.put("siteConfig", siteConfig);
    notifyListeners("newSiteConfig", ret);
  }

  @Override
  public void load() {
    plugin = this;
    implementation = new EmaSiteConfigClient(this.getActivity());
  }
}
