/*
 * Stand-in for the app's backend server (and the map-search and country-lookup services it uses):
 * a small HTTP server on 127.0.0.1 at a free port, run by the tests and the start command. It keeps
 * its state in memory and answers each path of ApiInterface, JungleMapsApi and ZohoApiInterface in
 * the common envelope {status, message, data}, computed from what it was sent.
 */
package com.mivalio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Backend {

    /** One path's handler: returns the envelope's data, or throws ApiException for a refusal. */
    public interface Route {
        Object handle(Request request) throws ApiException;
    }

    /** A refusal: the envelope's status and message. */
    public static class ApiException extends Exception {
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What the app sent: form fields, JSON body fields (nested values as JSON text), query and multipart parts. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, byte[]> files;

        Request(String path, Map<String, String> params, Map<String, byte[]> files) {
            this.path = path;
            this.params = params;
            this.files = files;
        }

        public String param(String key) {
            return params.get(key);
        }

        public String require(String key) throws ApiException {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new ApiException(400, "Parameter missing: " + key);
            }
            return value;
        }

        public int intParam(String key, int defaultValue) {
            try {
                return (int) Double.parseDouble(params.get(key));
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        public double doubleParam(String key, double defaultValue) {
            try {
                return Double.parseDouble(params.get(key));
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        /** The signed-in user of this request's access_token; 101 when the token is unknown. */
        public Users.User user(Backend backend) throws ApiException {
            Users.User user = backend.users.byToken(params.get("access_token"));
            if (user == null) {
                throw new ApiException(101, "Session expired. Please login again.");
            }
            return user;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    public static final Path DATA = Paths.get("stubs", "backend", "data");

    public final Users users = new Users();
    /** Every request received, in order: path and params (tests read what the app sent). */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        ConfigApi.register(this);
        AccountsApi.register(this);
        TaxiApi.register(this);
        CatalogueApi.register(this);
        TasksApi.register(this);
        PaymentsApi.register(this);
        MapsApi.register(this);
    }

    /** Starts a fresh backend on a free port of 127.0.0.1. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's Config points at: http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Reads a JSON data file from stubs/backend/data. */
    public static JsonElement data(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests received on a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        JsonObject envelope = new JsonObject();
        String contentType = "application/json";
        try {
            Request request = parse(exchange, path);
            received.add(request);
            Route route = routes.get(path);
            if (route == null) {
                throw new ApiException(404, "Unknown path: " + path);
            }
            Object data = route.handle(request);
            if (data instanceof byte[]) {
                contentType = path.endsWith("pdf") ? "application/pdf" : "text/html";
                send(exchange, 200, contentType, (byte[]) data);
                return;
            }
            envelope.addProperty("status", 200);
            envelope.addProperty("message", "Success");
            envelope.add("data", GSON.toJsonTree(data));
        } catch (ApiException e) {
            envelope.addProperty("status", e.status);
            envelope.addProperty("message", e.getMessage());
            envelope.add("data", new JsonObject());
        } catch (RuntimeException e) {
            envelope.addProperty("status", 500);
            envelope.addProperty("message", "Server error: " + e);
            envelope.add("data", new JsonObject());
        }
        send(exchange, 200, contentType, GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request parse(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            decodeForm(query, params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return new Request(path, params, files);
        }
        if (type.startsWith("application/json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? null : value.toString());
                }
            }
        } else if (type.startsWith("multipart/")) {
            decodeMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return new Request(path, params, files);
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            params.put(key, value);
        }
    }

    private static void decodeMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            int nameStart = headers.indexOf("name=\"");
            if (nameStart < 0) {
                continue;
            }
            String name = headers.substring(nameStart + 6, headers.indexOf('"', nameStart + 6));
            if (headers.contains("filename=")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
