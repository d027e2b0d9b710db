package com.zalnorex.livepsychic.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST server (stubs/backend): serves every endpoint that ApiClient
 * declares on a free local port, from in-memory state seeded from data.json. Each endpoint is a
 * form or multipart POST to /api/NAME and answers {"success", "data", "message", "errorMessage"};
 * an endpoint that needs a session answers HTTP 401 to a missing or unknown access token.
 * Uploaded files are kept in memory and served from /files/NAME.
 */
public class Backend implements Closeable {

    /** What the app store's billing (stubs/billing StoreBilling) issues for a paid purchase. */
    static final String PURCHASE_TOKEN_PREFIX = "test-purchase-";

    /**
     * One endpoint: reads the request's fields and the state, and returns the answer. A file part
     * arrives as the URL under which the upload is served.
     */
    public interface Endpoint {
        Map<String, Object> handle(Map<String, String> fields);
    }

    /** Thrown by an endpoint to answer with an HTTP error status instead of a JSON answer. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** The server's state, seeded from data.json; endpoints read and change it. */
    public final JsonObject state;

    private Backend() throws IOException {
        state = JsonParser.parseReader(new InputStreamReader(
                Backend.class.getResourceAsStream("/data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::serve);
        server.createContext("/files/", this::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        StartEndpoints.register(this);
        ListEndpoints.register(this);
        LiveEndpoints.register(this);
        ToolsEndpoints.register(this);
        ProfileEndpoints.register(this);
        CallEndpoints.register(this);
        ChatEndpoints.register(this);
        AccountEndpoints.register(this);
        register("appSettings", fields -> ok(state.get("settings")));
        register("logScreenViews", fields -> {
            list("screenViews").add(gson.toJsonTree(fields));
            return ok(null);
        });
        register("getPsychicProfile", fields -> {
            JsonObject psychic = byId("psychics", integer(fields, "psychicId"));
            return psychic == null ? error("Advisor not found") : ok(psychic);
        });
        register("getBalance", fields -> {
            Map<String, Object> balance = new HashMap<>();
            balance.put("balance", user(fields).get("balance").getAsDouble());
            return ok(balance);
        });
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void register(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Starts a session for the user and returns its access token. */
    public synchronized String login(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        return token;
    }

    /** The user whose access token the request carries; HTTP 401 when there is none. */
    public synchronized JsonObject user(Map<String, String> fields) {
        Integer id = tokens.get(fields.get("accessToken"));
        if (id == null) {
            throw new HttpError(401, "Unauthorized");
        }
        return byId("users", id);
    }

    /** The element of the named array whose "id" is the given one, or null. */
    public synchronized JsonObject byId(String name, int id) {
        for (JsonElement element : list(name)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** One more than the highest "id" in the named array. */
    public synchronized int nextId(String name) {
        int max = 0;
        for (JsonElement element : list(name)) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    public static int integer(Map<String, String> fields, String name) {
        String value = fields.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** The member as a whole number (a number or numeric text); 0 when absent or not a number. */
    static int integer(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value.getAsString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double number(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    static boolean bool(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** The member as text; "" when absent or null. */
    static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The member as text; null when absent or not a single value. */
    static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    /** To thousandths, as balances are kept. */
    static double round(double amount) {
        return Math.round(amount * 1000) / 1000.0;
    }

    /** To cents. */
    static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The element of the named array of {"userId", "psychicId"} pairs for the two, or null. */
    static JsonObject pair(Backend backend, String name, int userId, int psychicId) {
        for (JsonElement element : backend.list(name)) {
            JsonObject item = element.getAsJsonObject();
            if (integer(item, "userId") == userId && integer(item, "psychicId") == psychicId) {
                return item;
            }
        }
        return null;
    }

    /** The session's user, who must be an advisor; HTTP 401 without a session, 403 for a client. */
    static JsonObject advisor(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        if (!"operator".equals(string(user, "type"))) {
            throw new HttpError(403, "Only advisors can do this.");
        }
        return user;
    }

    /** The named array of the state, made empty when the data file has none. */
    public synchronized JsonArray list(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    public static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("data", data);
        return answer;
    }

    public static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("errorMessage", message);
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        Endpoint endpoint = endpoints.get(name);
        int status = 200;
        Map<String, Object> answer;
        if (endpoint == null) {
            status = 404;
            answer = error("Unknown endpoint " + name);
        } else {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                    ? parseMultipart(request, type.substring(type.indexOf("boundary=") + "boundary=".length()))
                    : parseForm(new String(request, StandardCharsets.UTF_8));
            try {
                synchronized (this) {
                    answer = endpoint.handle(fields);
                }
            } catch (HttpError e) {
                status = e.status;
                answer = error(e.getMessage());
            }
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] file;
        synchronized (this) {
            file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", file);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Text parts become fields; a file part is kept and its field holds the URL it is served at. */
    private Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (fileName.find()) {
                String stored = UUID.randomUUID() + "-" + fileName.group(1);
                synchronized (this) {
                    files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                fields.put(name.group(1), url().replace("/api/", "/files/") + stored);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Keeps a file the server makes itself (not an upload) and returns the URL it is served at. */
    public synchronized String putFile(String name, byte[] content) {
        files.put(name, content);
        return url().replace("/api/", "/files/") + name;
    }
}
