/*
 * Reports the signed-in user's presence to a UPS server through a Volley request queue. A PUT
 * carrying the FCM token, phone number and an optional user-groups token marks the user present,
 * and a bodiless DELETE marks them gone. setAuthenticationData sends the DELETE on logout before
 * replacing the stored user and token, and sends the PUT on login after storing them. The public
 * reportPresence allows one periodic report per 15 seconds and sends only while authenticated.
 * Successful responses that carry a time field are passed to the plugin.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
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

public class PresenceManager {

    private static final String TAG = "EmaPushPresence";

    private EmaPushPlugin plugin;
    private Context context;
    private RequestQueue requestQueue;
    private boolean isAuthenticated = false;
    private String userId = "";
    private String apiToken = "";
    private long lastRequestMillis = 0L;
    private long lastResponseMillis = 0L;

    public PresenceManager(EmaPushPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;

        this.requestQueue = Volley.newRequestQueue(context);
    }

    public void setAuthenticationData(boolean isAuthenticated, String userId, String apiToken) {

        // Log user change
        Log.i(TAG, "User ID: " + this.userId + " --> " + userId);

        // Remember authentication state
        final boolean willBeAuthenticated = isAuthenticated;
        // The transitions compare the stored flag with the new one, so repeating the current state
        // sends nothing.
        final boolean isTransitionToLogout = this.isAuthenticated && !willBeAuthenticated;
        final boolean isTransitionToLogin = !this.isAuthenticated && willBeAuthenticated;

        // Signed out?
        if (isTransitionToLogout) {
            // This runs before the fields are overwritten, so the DELETE targets the old user ID
            // with the old token.
            reportPresence(this.plugin.upsBaseUrl, false);
        }

        // Store authentication data
        this.userId = userId;
        this.apiToken = apiToken;
        this.isAuthenticated = isAuthenticated;

        // Signed in?
        if (isTransitionToLogin) {
            reportPresence(this.plugin.upsBaseUrl, true);
        }
    }

    public void reportPresence(String upsBaseUrl) {

        // Check request threshold millis
        long currentRequestMillis = System.currentTimeMillis();
        // With a last request at 10000 ms, a call at 20000 ms is dropped because 10000 + 15000 >
        // 20000. The stamp updates only when a call passes, so dropped calls do not extend the
        // window. Login and logout reports bypass this check.
        if (this.lastRequestMillis + 15000L > currentRequestMillis) {
            Log.i(TAG, "Filtered presence report: previous " + this.lastRequestMillis + ", now " + currentRequestMillis);
            return;
        }
        this.lastRequestMillis = currentRequestMillis;

        // Use default url if none provided
        if (upsBaseUrl.isEmpty()) {
            upsBaseUrl = this.plugin.upsBaseUrl;
        }

        if (this.isAuthenticated) {
            reportPresence(upsBaseUrl, true);
        }
    }

    private void reportPresence(final String upsBaseUrl, final boolean isPresent) {

        // Prepare request url
        String url = upsBaseUrl + "/api/present-users/" + this.userId;
        Log.i(TAG, "Sending presence report of user " + this.userId + " to " + this.plugin.upsBaseUrl + " (present: " + isPresent + ")");

        // Set request Authorization
        final String authToken = this.apiToken;

        // Create JSONObject
        JSONObject upsData = null;
        if (isPresent) {
            Map<String, String> upsDataMap = new HashMap<>();
            upsDataMap.put("fcmToken", this.plugin.fcmToken);
            upsDataMap.put("phoneNumber", this.plugin.phoneNumber);
            // fcmToken and phoneNumber are put unconditionally, while userGroupsToken is added
            // only when non-empty.
            if (!this.plugin.userGroupsToken.isEmpty()) {
                upsDataMap.put("userGroupsToken", this.plugin.userGroupsToken);
            }
            upsData = new JSONObject(upsDataMap);

        }

        // Create request
        final EmaPushPlugin plugin = this.plugin;
        JsonObjectRequest request = new JsonObjectRequest(
                isPresent ? Request.Method.PUT : Request.Method.DELETE,
                url,
                upsData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.i(TAG, "Presence response:\n" + response.toString(4));
                            // Only successful responses update this stamp, unlike
                            // lastRequestMillis, which is set before sending.
                            PresenceManager.this.lastResponseMillis = System.currentTimeMillis();
                            if (response.has("time")) {
                                long responseTime = response.getLong("time");
                                JSObject payload = new JSObject();
                                payload.put("time", responseTime);
                                plugin.notifyPresenceUpdate(payload);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors without an HTTP response, such as connection failures, are logged
                        // with status 0.
                        int errorStatus = (error.networkResponse!=null) ? error.networkResponse.statusCode : 0;
                        Log.i(TAG, "Error: " + error.getMessage() + " " + errorStatus);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError  {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authToken);
                return params;
            }
        };

        // Send request
        this.requestQueue.add(request);
    }

    public long getLastResponseMillis() {
        return this.lastResponseMillis;
    }

    public long getLastRequestMillis() {
        return this.lastRequestMillis;
    }
}
