// Stand-ins, on one loopback port, for the two servers that the code names and that can't be reached here:
// - the referrer gateway (ReferrerReceiver.mUrlAddress, act 104): a small working replacement; it decodes each
//   report's data, keeps it and prints its packname and info;
// - Google Ads' app conversion API (https://www.googleadservices.com/pagead/conversion/app/1.0), an ad service:
//   a plain stand-in that answers {"ad_events": [...]} worked out from the request, with "errors": [...] when
//   there are any.
// start() also makes the setting that points the code's URLs here, on this machine only: http.proxyHost and
// http.proxyPort on loopback, and an https handler that opens https URLs as http, through that proxy.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Servers {
    // the gateway's decoded reports: {"packname": ..., "info": {...}}
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    // the query of each conversion API request
    public final List<String> conversions = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private Servers() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static Servers start() throws IOException {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getFile()).openConnection();
                }
            });
        } catch (Error e) {
            // a JVM takes one factory; Robolectric may load this class again, and the first one serves
        }
        return new Servers();
    }

    public void stop() {
        server.stop(0);
    }

    // waits up to 10 seconds for the gateway to have count reports
    public void awaitReports(int count) throws InterruptedException {
        for (int i = 0; i < 100 && reports.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        int status = 200;
        String body;
        try {
            if (uri.getPath().endsWith("/gateway.php")) {
                JSONArray data = new JSONArray(query.get("data"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject report = data.getJSONObject(i);
                    reports.add(report);
                    System.out.println("gateway act " + query.get("act") + ": packname " + report.getString("packname") + ", info " + report.getJSONObject("info"));
                }
                body = "ok";
            } else if (uri.getPath().equals("/pagead/conversion/app/1.0")) {
                conversions.add(uri.getRawQuery());
                JSONArray adEvents = new JSONArray();
                JSONArray errors = new JSONArray();
                if (query.getOrDefault("dev_token", "").isEmpty() || query.getOrDefault("link_id", "").isEmpty()) {
                    errors.put("dev_token and link_id must not be empty");
                } else if (query.containsKey("gclid")) {
                    adEvents.put(new JSONObject().put("app_event_type", query.get("app_event_type")));
                }
                JSONObject reply = new JSONObject().put("ad_events", adEvents);
                if (errors.length() > 0) {
                    reply.put("errors", errors);
                }
                body = reply.toString();
            } else {
                status = 404;
                body = "not found";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
