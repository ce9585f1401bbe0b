// Stand-in for the app's API server: a small HTTP server (JDK com.sun.net.httpserver) on localhost
// for the start command and the tests. It answers the paths the requests call with the
// {code, msg, data} envelope, decrypts encrypted POSTs with its RSA key pair, records every request
// and serves static files from stubs/data/files/ at /files/...
package com.welvodor.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    /** The data folder (sample book, ad config, static files), relative to the project root. */
    public static final File DATA_DIR = new File("stubs/data");

    public interface Handler {
        Response handle(Request r) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        private final Map<String, String> params;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(HttpExchange ex, Map<String, String> params) {
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.params = params;
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        private Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** data: a String is taken as JSON text, anything else goes through Gson. */
        public static Response ok(Object dataJson) {
            String data = dataJson instanceof String ? (String) dataJson : GSON.toJson(dataJson);
            return json("{\"code\":100,\"msg\":\"ok\",\"data\":" + data + "}");
        }

        public static Response fail(int code, String msg) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("msg", msg);
            return json(GSON.toJson(m));
        }

        public static Response raw(int status, String contentType, byte[] body) {
            return new Response(status, contentType, body);
        }

        private static Response json(String text) {
            return raw(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new TreeMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile KeyPair keyPair;
    private volatile String keyId;
    private int keyCount;

    private StubServer(int port) throws Exception {
        rotateKey();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
    }

    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer(port);
        s.route("/files/", r -> s.staticFile(r.path.substring("/files/".length())));
        CommonRoutes.register(s);
        AdRoutes.register(s);
        BookRoutes.register(s);
        StoreRoutes.register(s);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The longest registered prefix of a request's path picks its handler. */
    public synchronized void route(String pathPrefix, Handler h) {
        routes.put(pathPrefix, h);
    }

    public List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A new RSA-2048 key pair under a new keyId; the old keyId is no longer accepted. */
    public synchronized void rotateKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keyPair = gen.generateKeyPair();
        keyId = "key" + (++keyCount);
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public String keyId() {
        return keyId;
    }

    /** A file under stubs/data/, or null if the path leaves that folder or names no file. */
    public static File dataFile(String relPath) throws Exception {
        File base = DATA_DIR.getCanonicalFile();
        File f = new File(base, relPath).getCanonicalFile();
        return f.toPath().startsWith(base.toPath()) && f.isFile() ? f : null;
    }

    private Response staticFile(String relPath) throws Exception {
        File f = dataFile("files/" + URLDecoder.decode(relPath, "UTF-8"));
        if (f == null) {
            return Response.raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return Response.raw(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        Response resp;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            resp = null;
            if (params.containsKey("encryptData")) {
                Map<String, String> plain = decrypt(params);
                if (plain == null) {
                    resp = Response.fail(401, "public key invalid");
                } else {
                    params = plain;
                }
            }
            Request req = new Request(ex, params);
            requests.add(req);
            if (resp == null) {
                Handler h = handlerFor(req.path);
                resp = h != null ? h.handle(req)
                        : Response.raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            resp = Response.raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private synchronized Handler handlerFor(String path) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : routes.get(best);
    }

    /** keyId + encryptKey (RSA-wrapped AES key) + encryptData (IV + AES/CBC of the form text). */
    private Map<String, String> decrypt(Map<String, String> params) {
        KeyPair pair;
        synchronized (this) {
            if (!keyId.equals(params.get("keyId"))) {
                return null;
            }
            pair = keyPair;
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(params.get("encryptKey")));
            byte[] data = Base64.getDecoder().decode(params.get("encryptData"));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
            byte[] plain = aes.doFinal(data, 16, data.length - 16);
            return parseForm(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String text) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub API server at " + s.baseUrl());
    }
}
