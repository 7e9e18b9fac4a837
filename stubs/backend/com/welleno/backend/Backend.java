// Stands in for the app's backend (the server behind R.string.url_site): a small HTTP server on
// this machine's loopback address that keeps its state in memory. This file holds the server, the
// request parsing and the hooks for tests; Api.java holds the state and the answer of every call.
package com.welleno.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public final class Backend implements HttpHandler {
    public static final int PORT = 8765;
    private static final String SERVER_KEY = "com.welleno.backend.server";
    private static final String HANDLER_KEY = "com.welleno.backend.handler";
    private static final Object LOCK = new Object();
    private static final Backend HANDLER = new Backend();
    private static final Map<String, BiFunction<Api, Req, JsonElement>> ROUTES = Api.routes();
    private static final Map<String, Integer> FAILS = new ConcurrentHashMap<>();
    private static Api api = new Api();

    /**
     * Starts the server once per run. Robolectric may load this class again in another sandbox
     * class loader; the server is kept in the system properties (a JDK type that all loaders
     * share), and the copy that calls start() last answers its requests.
     */
    public static synchronized void start() {
        Properties props = System.getProperties();
        HttpServer server = (HttpServer) props.get(SERVER_KEY);
        if (server == null) {
            server = bind();
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            props.put(SERVER_KEY, server);
        }
        if (props.get(HANDLER_KEY) != HANDLER) {
            try {
                server.removeContext("/");
            } catch (IllegalArgumentException none) {
                // no context yet
            }
            server.createContext("/", HANDLER);
            props.put(HANDLER_KEY, HANDLER);
        }
    }

    private static HttpServer bind() {
        try {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forgets every user, store, token, record and upload. */
    public static void reset() {
        synchronized (LOCK) {
            api = new Api();
        }
        FAILS.clear();
    }

    /**
     * Test-only: from now until reset(), calls of this route ("GET api/path") answer this error
     * status, or with -1 drop the connection unanswered, as a network failure does.
     */
    public static void fail(String route, int status) {
        FAILS.put(route, status);
    }

    /** Test-only: marks the user with this e-mail as having paid (or not) for a plan. */
    public static void setPaid(String email, boolean paid) {
        synchronized (LOCK) {
            api.setPaid(email, paid);
        }
    }

    /** The last code that the server sent to this phone number or e-mail address, or null. */
    public static String lastCode(String phoneOrEmail) {
        synchronized (LOCK) {
            return api.lastCode(phoneOrEmail);
        }
    }

    /**
     * Test-only: a confirmed account; with a store name it also owns a store on the free plan, as
     * the app's free path leaves it. Returns the user id.
     */
    public static int addUser(String email, String password, String storeName) {
        synchronized (LOCK) {
            return api.addUser(email, password, storeName);
        }
    }

    /** Test-only: a confirmed account that works as staff in one new store per name. */
    public static int addStaff(String email, String password, String... storeNames) {
        synchronized (LOCK) {
            return api.addStaff(email, password, storeNames);
        }
    }

    /** Test-only: a web order (isEpos 0, paid on the site) of this total and status in the own store of this e-mail's user. */
    public static void addWebOrder(String email, double total, String status) {
        synchronized (LOCK) {
            api.addWebOrder(email, total, status);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend listening on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT);
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.startsWith("files/")) {
                byte[] file;
                synchronized (LOCK) {
                    file = api.files.get(path.substring(6));
                }
                if (file != null) {
                    send(ex, 200, file, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
                    return;
                }
                throw new Api.Fail(404, "File not found");
            }
            Integer fail = FAILS.get(ex.getRequestMethod() + " " + path);
            if (fail != null && fail < 0) {
                ex.close();
                return;
            }
            if (fail != null) throw new Api.Fail(fail, "Failed for the test");
            BiFunction<Api, Req, JsonElement> route = ROUTES.get(ex.getRequestMethod() + " " + path);
            if (route == null) throw new Api.Fail(404, "Not found: " + ex.getRequestMethod() + " /" + path);
            Req req = Req.read(ex);
            synchronized (LOCK) {
                out = route.apply(api, req);
            }
        } catch (Api.Fail f) {
            status = f.status;
            out = message(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = message(String.valueOf(e));
        }
        send(ex, status, out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** One request: query, form and multipart text fields in one map, uploaded files apart. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String base;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : ex.getLocalAddress().getHostString() + ":" + PORT);
            form(r.params, ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(r.params, new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                multipart(r, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
            return r;
        }

        private static void form(Map<String, String> into, String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        /** Splits the body on the boundary; parts with a filename are files, the rest text. */
        private static void multipart(Req r, byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=\"")) {
                    r.files.put(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), bytes);
                } else {
                    r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
