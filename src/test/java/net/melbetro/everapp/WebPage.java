package net.melbetro.everapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: starts MainActivity, posts Capacitor messages to its androidBridge and reads
 * the window.Capacitor.fromNative(..) replies and events. Tests using it declare
 * {@code @Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})}.
 */
public class WebPage {
    static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** Keeps every script the bridge evaluates (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A device's WebView provider answers for service workers; here a do-nothing controller does. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }

    private final AtomicInteger nextCallbackId = new AtomicInteger(1000);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    public WebPage() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle(100);
    }

    /** Posts a plugin call and returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) {
        String callbackId = String.valueOf(nextCallbackId.incrementAndGet());
        try {
            JSONObject message = new JSONObject()
                    .put("type", "message")
                    .put("callbackId", callbackId)
                    .put("pluginId", pluginId)
                    .put("methodName", methodName)
                    .put("options", options == null ? new JSONObject() : options);
            MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Calls a plugin method and waits for its reply: {success, data | error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) {
        return reply(post(pluginId, methodName, options), 5000);
    }

    /** Starts listening to an event; the events come back under the returned callbackId. */
    public String listen(String pluginId, String eventName) {
        try {
            String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
            // the plugin's calls run in order: once this one is answered, the listener is added
            call(pluginId, "checkPermissions", null);
            return callbackId;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the first reply under callbackId. */
    public JSONObject reply(String callbackId, long timeoutMs) {
        return await(callbackId, r -> true, timeoutMs);
    }

    /** Waits for a reply under callbackId that matches; fails after timeoutMs. */
    public JSONObject await(String callbackId, Predicate<JSONObject> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle(20);
            for (JSONObject reply : replies(callbackId)) {
                if (match.test(reply)) {
                    return reply;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no reply for callback " + callbackId + "; scripts: " + RecordingWebView.scripts);
    }

    /** Every reply so far under callbackId, events included. */
    public List<JSONObject> replies(String callbackId) {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(FROM_NATIVE)) {
                try {
                    JSONObject reply = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    if (callbackId.equals(reply.optString("callbackId"))) {
                        found.add(reply);
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return found;
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void until(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met; scripts: " + RecordingWebView.scripts);
            }
            idle(20);
        }
    }

    /** Runs the main looper's due tasks, giving other threads a short time to post theirs. */
    public static void idle(long sleepMs) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return object;
    }
}
