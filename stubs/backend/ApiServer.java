// Stand-in for the app's backend API server (the real one cannot be had), used by runs and tests.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the endpoints of IFincaApiService. Installs are kept in memory by device key; every
 * request is recorded, and any path can be made to fail with failWith.
 */
public class ApiServer {

    public record Request(String method, String path, String authorization, String body) {
    }

    private static final String INSTALL = "/api/v1/Children/ApplicationInstall/";

    /**
     * Device key field of each update body, as the request models name it: the models differ
     * in casing.
     */
    private static final Map<String, String> UPDATE_KEY_FIELDS = Map.of(
            "Update", "DeviceUniqueKey",
            "UpdateFirebaseToken", "deviceUniqueKey",
            "UpdateCampaign", "deviceUniqueKey",
            "UpdateBroadcastReferrerData", "DeviceUniqueKey",
            "UpdateGoogleReferrerData", "DeviceUniqueKey",
            "UpdateIntroductionData", "deviceUniqueKey",
            "UpdateUser", "deviceUniqueKey");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> installs = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
    private final List<JsonObject> deepLinkClicks = new CopyOnWriteArrayList<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiServer start() {
        return start(0);
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String pathSuffix) {
        return requests.stream().filter(r -> r.path().endsWith(pathSuffix)).toList();
    }

    /** Forgets recorded requests, installs, stored notifications and clicks, and failures. */
    public void clear() {
        requests.clear();
        installs.clear();
        failures.clear();
        notifications.clear();
        deepLinkClicks.clear();
    }

    /** Answers status to paths ending with pathSuffix; a status of 0 stops it. */
    public void failWith(String pathSuffix, int status) {
        if (status == 0) {
            failures.remove(pathSuffix);
        } else {
            failures.put(pathSuffix, status);
        }
    }

    /** A copy of the install's last data, or null if there is no such install. */
    public JsonObject install(String deviceKey) {
        JsonObject install = installs.get(deviceKey);
        if (install == null) {
            return null;
        }
        synchronized (install) {
            return install.deepCopy();
        }
    }

    /** Notifications received by Notification/Sync, in arrival order. */
    public List<JsonObject> notifications() {
        return new ArrayList<>(notifications);
    }

    /** Bodies received by DeepLinkClick/Sync, in arrival order. */
    public List<JsonObject> deepLinkClicks() {
        return new ArrayList<>(deepLinkClicks);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body));
            for (Map.Entry<String, Integer> failure : failures.entrySet()) {
                if (path.endsWith(failure.getKey())) {
                    send(exchange, failure.getValue(), null);
                    return;
                }
            }
            JsonObject json;
            try {
                JsonElement parsed = JsonParser.parseString(body);
                json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                json = null;
            }
            try {
                route(exchange, method, path, json);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, null);
            }
        }
    }

    private void route(HttpExchange exchange, String method, String path, JsonObject json) throws IOException {
        // Null for paths outside ApplicationInstall; Map.of rejects null keys, hence the "".
        String action = path.startsWith(INSTALL) ? path.substring(INSTALL.length()) : null;
        boolean update = UPDATE_KEY_FIELDS.containsKey(action == null ? "" : action);
        boolean known = path.equals("/api/v1/Children/Notification/Sync")
                || path.equals("/api/v1/Children/DeepLinkClick/Sync")
                || "Create".equals(action) || update;
        if (!known) {
            send(exchange, 404, null);
        } else if (!method.equals(update ? "PUT" : "POST")) {
            send(exchange, 405, null);
        } else if (json == null) {
            send(exchange, 400, null);
        } else if ("Create".equals(action)) {
            String key = string(json, "DeviceUniqueKey");
            if (key == null || key.isEmpty()) {
                key = UUID.randomUUID().toString();
            }
            json.addProperty("DeviceUniqueKey", key);
            installs.put(key, json);
            JsonObject answer = new JsonObject();
            answer.addProperty("deviceUniqueKey", key);
            send(exchange, 200, answer.toString());
        } else if (update) {
            JsonObject install = installs.get(String.valueOf(string(json, UPDATE_KEY_FIELDS.get(action))));
            if (install == null) {
                send(exchange, 404, null);
                return;
            }
            synchronized (install) {
                json.entrySet().forEach(e -> install.add(e.getKey(), e.getValue()));
            }
            send(exchange, 200, null);
        } else if (path.endsWith("/Notification/Sync")) {
            if (json.has("Notifications") && json.get("Notifications").isJsonArray()) {
                json.getAsJsonArray("Notifications").forEach(n -> {
                    if (n.isJsonObject()) {
                        JsonObject notification = n.getAsJsonObject().deepCopy();
                        notification.add("DeviceUniqueKey", json.get("DeviceUniqueKey"));
                        notifications.add(notification);
                    }
                });
            }
            // SyncNotificationResponseModel has no fields and the callers read only the status,
            // but Gson needs a JSON document to read the body, so an empty object it is.
            send(exchange, 200, "{}");
        } else {
            deepLinkClicks.add(json);
            send(exchange, 200, null);
        }
    }

    private static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server on the port given as the first argument (default: a free one). */
    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("listening on " + server.baseUrl());
        int printed = 0;
        while (true) {
            List<Request> all = server.requests();
            for (; printed < all.size(); printed++) {
                Request r = all.get(printed);
                System.out.println(r.method() + " " + r.path() + " auth=" + r.authorization() + " " + r.body());
            }
            Thread.sleep(200);
        }
    }
}
