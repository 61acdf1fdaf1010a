/*
 * Stand-in for the SDK's push server (push.service.example, and app.ralterel.com for clicks), which
 * can't be had here. An HTTPS server on 127.0.0.1:443; the JVM's hosts file points both names at
 * it, and the JVM's trust store holds its self-signed certificate (see pom.xml). It keeps its
 * subscribers in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServerStandIn {

    public static class Subscriber {
        public final String token;
        public volatile Map<String, String> subscription;
        public volatile Map<String, String> device;
        public volatile Map<String, String> login;
        public volatile Map<String, String> location;
        public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

        Subscriber(String token) {
            this.token = token;
        }
    }

    private static final Pattern COOKIE_TOKEN = Pattern.compile("ralterel_token=([^;\\s]+)");

    /** Subscribers by their token. */
    public final Map<String, Subscriber> subscribers = new ConcurrentHashMap<>();
    /** The path of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public PushServerStandIn() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = readParams(exchange);
        Subscriber subscriber = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            Matcher matcher = COOKIE_TOKEN.matcher(cookie);
            if (matcher.find()) subscriber = subscribers.get(matcher.group(1));
        }
        switch (path) {
            case "/api/v1/add/":
                if (missing(params, "api_key", "website_id", "token_id")) {
                    answer(exchange, 400, "{\"error\":\"api_key, website_id and token_id are required\"}");
                    return;
                }
                Subscriber known = params.get("ralterel_token") == null ? null : subscribers.get(params.get("ralterel_token"));
                if (known == null) {
                    known = new Subscriber(UUID.randomUUID().toString().replace("-", ""));
                    subscribers.put(known.token, known);
                }
                known.subscription = params;
                exchange.getResponseHeaders().add("Set-Cookie", "ralterel_token=" + known.token + "; Path=/");
                answer(exchange, 200, new JSONObject(Collections.singletonMap("cookie_token", known.token)).toString());
                return;
            case "/api/v1/device/create/":
            case "/api/v1/login/":
            case "/api/v1/location/":
                if (subscriber == null) {
                    answer(exchange, 404, "{\"error\":\"unknown subscriber\"}");
                    return;
                }
                if (path.contains("device")) subscriber.device = params;
                else if (path.contains("login")) subscriber.login = params;
                else subscriber.location = params;
                answer(exchange, 200, "{\"status\":\"ok\"}");
                return;
            case "/api/v1/click/":
                Subscriber clicker = params.get("ralterel_token") == null ? null : subscribers.get(params.get("ralterel_token"));
                if (clicker == null || missing(params, "notification_id")) {
                    answer(exchange, 404, "{\"error\":\"unknown subscriber or notification\"}");
                    return;
                }
                clicker.clicks.add(params.get("notification_id"));
                answer(exchange, 200, "{\"status\":\"ok\"}");
                return;
            default:
                answer(exchange, 404, "{\"error\":\"no such path\"}");
        }
    }

    private static boolean missing(Map<String, String> params, String... keys) {
        for (String key : keys) {
            String value = params.get(key);
            if (value == null || value.isEmpty() || value.equals("null")) return true;
        }
        return false;
    }

    /** Form (Volley's StringRequest) or JSON (MetaJsonRequest) bodies. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                return params;
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
