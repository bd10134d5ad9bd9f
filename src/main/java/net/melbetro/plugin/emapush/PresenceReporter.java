/*
 * Tells the backend whether a user is present. It sends a PUT with the FCM token and phone number
 * when the user becomes present, and a DELETE when the user leaves. updatePresence handles these
 * transitions and disarms the autologout manager on absence. reportPresence re-sends a present
 * report at most once per 15 seconds. Successful responses record the local arrival time and
 * forward any server time to the plugin.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceReporter {
    private EmaPushPlugin plugin;
    private Context context;

    private RequestQueue requestQueue;

    // The userId of the user that was last registered to be present.
    private boolean present;
    private String userId;
    /**
     * Bearer token for requests; each request captures the value current when it is built.
     */
    private String apiToken;

    // The last time that a presence report was requested, used to filter frequent reports.
    private long lastReportTime;

    // The local time at which the last presence response arrived.
    private long lastResponseTime;

    public PresenceReporter(EmaPushPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);

        this.present = false;
        this.userId = "";
        this.apiToken = "";
        this.lastReportTime = 0;
        this.lastResponseTime = 0;
    }

    public void updatePresence(
            boolean isPresent, String userId, String apiKey)
    {
        Log.i("EmaPushPresence", "User ID: " + this.userId + " --> " + userId);

        // Computed before the fields change, because the PUT for a new presence must go out after
        // userId and token are updated.
        boolean becomePresent = (this.present == false && isPresent == true);

        if (this.present == true && isPresent == false) {
            // Sent before userId and apiToken are replaced, so the DELETE goes out for the
            // previous user with the previous token.
            sendPresence(this.plugin.upsBaseUrl, false);
        }

        this.userId = userId;
        this.apiToken = apiKey;
        this.present = isPresent;

        // Every absent update disarms, even when the user was already absent; the null check
        // covers a plugin without a manager.
        if (isPresent == false && this.plugin.autologoutManager != null) {
            this.plugin.autologoutManager.disarm();
        }

        // A present-to-present call only swaps id and token and sends nothing; reportPresence
        // handles the refreshes.
        if (becomePresent) {
            sendPresence(this.plugin.upsBaseUrl, true);
        }
    }

    public void reportPresence(String presenceBaseUrl) {
        long now = System.currentTimeMillis();
        long triggerTime = 15 * 1000;
        long nextReport = this.lastReportTime + triggerTime;
        // Example: last report at 100000 ms and now 110000 ms gives 115000 > 110000, so the call
        // is dropped; at 115000 it passes.
        if (nextReport > now) {
            Log.i("EmaPushPresence", "Filtered presence report: previous " + lastReportTime +
                    ", now " + now);
            return;
        }
        // Set before the present check, so a call made while absent still starts a new 15-second
        // window.
        this.lastReportTime = now;

        if (presenceBaseUrl.isEmpty()) {
            presenceBaseUrl = this.plugin.upsBaseUrl;
        }

        if (this.present) {
            sendPresence(presenceBaseUrl, true);
        }
    }

    private void sendPresence(String presenceBaseUrl, boolean state) {
        if (state) {
            String fcmToken = this.plugin.fcmToken;
            // A present report needs a token; a DELETE goes out without one.
            if (fcmToken == null || fcmToken.isEmpty()) {
                Log.w("EmaPushPresence", "Skipping presence report: no FCM token");
                return;
            }
        }

        String url = presenceBaseUrl + "/api/present-users/" + this.userId;

        Log.i("EmaPushPresence", "Sending presence report of user " + this.userId +
                " to " + this.plugin.upsBaseUrl + " (present: " + state + ")");

        // Stays null for a DELETE, which is sent without a body.
        JSONObject body = null;
        if (state) {
            Map<String, String> bodyData = new HashMap<>();
            bodyData.put("fcmToken", this.plugin.fcmToken);
            bodyData.put("phoneNumber", this.plugin.phoneNumber);
            // userGroupsToken is added only when non-empty, while phoneNumber is always put.
            if (this.plugin.userGroupsToken.isEmpty() == false) {
                bodyData.put("userGroupsToken", this.plugin.userGroupsToken);
            }
            body = new JSONObject(bodyData);
        }

        int method = (state) ? Request.Method.PUT : Request.Method.DELETE;

        final EmaPushPlugin  plugin = this.plugin;
        final String apiToken = this.apiToken;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                method,
                url,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.i("EmaPushPresence", "Presence response:\n" +
                                    response.toString(4));

                            // Set on every successful response, whether or not it carries a time
                            // field.
                            PresenceReporter.this.lastResponseTime = System.currentTimeMillis();

                            // The server time is forwarded as a JSObject with a single time key.
                            if (response.has("time")) {
                                long serverTime = response.getLong("time");

                                JSObject emitObject = new JSObject();
                                emitObject.put("time", serverTime);

                                plugin.notifyPresenceUpdate(emitObject);
                            }

                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        int statusCode = 0;
                        if (networkResponse != null){
                            statusCode = networkResponse.statusCode;
                        }

                        Log.i("EmaPushPresence", "Error: " + error.getMessage() + " " + statusCode);
                    }
                }) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Authorization", "Bearer " + apiToken);
                return headers;
            }
        };

        this.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Zero until the first successful presence response arrives.
     */
    public long getLastResponseTime() {
        return this.lastResponseTime;
    }
}
