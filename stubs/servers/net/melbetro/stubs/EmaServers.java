// Stand-in for the product's own presence server (upsBaseUrl) and alert server (asBaseUrl and an
// AlertUpdate push's baseUrl), which cannot be had here (see README). A plain HTTP server on
// 127.0.0.1 that keeps its state in memory and serves only the endpoints the app calls. Alerts
// reach it through putAlert, as the alarm system would hand them in.
package net.melbetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmaServers {
    /** The tokens it accepts; a test may revoke them. */
    public volatile String apiToken;
    public volatile String alertServerToken;
    private final HttpServer server;

    /** Present users by userId, with the data of their last presence report. */
    public final Map<String, JSONObject> presentUsers = new ConcurrentHashMap<>();
    /** The last autologout report by userId. */
    public final Map<String, JSONObject> autologout = new ConcurrentHashMap<>();
    /** Every request as "METHOD path", in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The poll-period answer's body. */
    public volatile String pollPeriod = "900";
    private final Map<String, JSONObject> alerts = new ConcurrentHashMap<>();

    public EmaServers(String apiToken, String alertServerToken) throws IOException {
        this.apiToken = apiToken;
        this.alertServerToken = alertServerToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void putAlert(JSONObject alert) throws JSONException {
        alerts.put(alert.getString("alarmID"), new JSONObject(alert.toString()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        String[] parts = path.substring(1).split("/");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/api/present-users/")) {
                if (!("Bearer " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{}");
                } else if (parts.length == 4 && parts[3].equals("autologout") && method.equals("PUT")) {
                    JSONObject state = new JSONObject(body);
                    autologout.put(parts[2], state);
                    send(exchange, 200, state.toString());
                } else if (parts.length == 3 && method.equals("PUT")) {
                    presentUsers.put(parts[2], new JSONObject(body));
                    send(exchange, 200, timeAnswer());
                } else if (parts.length == 3 && method.equals("DELETE")) {
                    presentUsers.remove(parts[2]);
                    send(exchange, 200, timeAnswer());
                } else {
                    send(exchange, 404, "{}");
                }
            } else if (path.startsWith("/api/alerts") && parts.length == 5 && method.equals("GET")) {
                if (!("Bearer " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{}");
                    return;
                }
                JSONObject alert = alerts.get(parts[2]);
                boolean found = alert != null && String.valueOf(alert.getJSONObject("alertsrv").getLong("timestamp")).equals(parts[4]);
                send(exchange, found ? 200 : 404, found ? alert.toString() : "{}");
            } else if (!alertServerToken.equals(exchange.getRequestHeaders().getFirst("x-alertsrv-authtoken"))) {
                send(exchange, 401, "{}");
            } else if (path.equals("/api/alerts") && method.equals("GET")) {
                send(exchange, 200, new JSONArray(alerts.values()).toString());
            } else if (parts.length == 3 && path.startsWith("/api/alerts/") && method.equals("PUT")) {
                JSONObject stored = alerts.get(parts[2]);
                if (stored == null) {
                    send(exchange, 404, "{}");
                    return;
                }
                JSONObject alertsrv = stored.getJSONObject("alertsrv");
                alertsrv.put("state", new JSONObject(body).getJSONObject("alertsrv").getString("state"));
                alertsrv.put("version", alertsrv.getInt("version") + 1);
                send(exchange, 200, stored.toString());
            } else if (path.equals("/api/ema/system-notifications/settings/poll-period") && method.equals("GET")) {
                send(exchange, 200, pollPeriod);
            } else {
                send(exchange, 404, "{}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{}");
        }
    }

    private static String timeAnswer() {
        return "{\"time\":" + System.currentTimeMillis() + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
