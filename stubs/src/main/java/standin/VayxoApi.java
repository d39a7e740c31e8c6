// Stand-in of the Vayxo API (stubs/), the service behind the owner panel and the heartbeat: a small HTTP server on
// loopback. Start: java -cp standin-server-1.0-server.jar standin.VayxoApi [port], then set api-url to
// http://127.0.0.1:<port>. Panel links are single-use and good for 15 minutes; an opened panel stays open 15 minutes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VayxoApi {
    private static final long FIFTEEN_MINUTES = 15 * 60_000;

    /** What the API knows of one server. */
    private static final class Known {
        String secret;
        final JsonObject status = new JsonObject();
        JsonObject heartbeat;
        JsonObject config;
        long version;
        JsonArray removeNotes;
        long openUntil;

        Known(String secret) { this.secret = secret; }

        boolean open() { return System.currentTimeMillis() < openUntil; }
    }

    /** A panel code: the server it opens, until when, and whether it was used. */
    private static final class Code {
        final String serverId;
        final long expires = System.currentTimeMillis() + FIFTEEN_MINUTES;
        boolean used;

        Code(String serverId) { this.serverId = serverId; }
    }

    private final Map<String, Known> servers = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public VayxoApi(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        VayxoApi api = new VayxoApi(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Stand-in Vayxo API on http://127.0.0.1:" + api.port());
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = x.getRequestMethod().equals("POST");
            if (post && path.equals("/v1/bridge/panel-code")) panelCode(x, json(body));
            else if (post && path.equals("/v1/bridge/sync")) sync(x, json(body));
            else if (post && path.equals("/v1/bridge/heartbeat")) {
                JsonObject b = json(body);
                known(str(b, "serverId"), null).heartbeat = b;
                reply(x, 200, new JsonObject());
            } else if (path.startsWith("/panel/")) panel(x, path.substring(7), post ? json(body) : null);
            else reply(x, 404, error("not found"));
        } catch (RuntimeException e) {
            reply(x, 400, error("bad request: " + e.getMessage()));
        }
    }

    /** The server's record; a new serverId keeps the first secret it came with. */
    private Known known(String serverId, String secret) {
        Known k = servers.computeIfAbsent(serverId, id -> new Known(secret));
        synchronized (k) {
            if (k.secret == null) k.secret = secret;
        }
        return k;
    }

    private boolean wrongSecret(Known k, String secret) { return k.secret == null || !k.secret.equals(secret); }

    private void panelCode(HttpExchange x, JsonObject b) throws IOException {
        Known k = known(str(b, "serverId"), str(b, "secret"));
        if (wrongSecret(k, str(b, "secret"))) { reply(x, 403, error("This server id belongs to another install.")); return; }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String code = HexFormat.of().formatHex(bytes);
        codes.put(code, new Code(str(b, "serverId")));
        JsonObject o = new JsonObject();
        o.addProperty("url", "http://127.0.0.1:" + port() + "/panel/" + code);
        reply(x, 200, o);
    }

    private void sync(HttpExchange x, JsonObject b) throws IOException {
        Known k = known(str(b, "serverId"), str(b, "secret"));
        if (wrongSecret(k, str(b, "secret"))) { text(x, 403, "wrong secret for this server id"); return; }
        JsonObject o = new JsonObject();
        synchronized (k) {
            k.status.remove("applyError");
            b.entrySet().forEach(e -> {
                if (!e.getKey().equals("secret") && !e.getKey().equals("serverId")) k.status.add(e.getKey(), e.getValue());
            });
            o.addProperty("panel", k.open());
            if (k.config != null && k.version > b.get("applied").getAsLong()) {
                o.add("config", k.config);
                o.addProperty("version", k.version);
            }
            if (k.removeNotes != null) {
                o.add("removeNotes", k.removeNotes);
                k.removeNotes = null;
            }
        }
        reply(x, 200, o);
    }

    /** GET opens the panel once; POST while it is open queues a config and/or note removals. */
    private void panel(HttpExchange x, String code, JsonObject post) throws IOException {
        Code c = codes.get(code);
        Known k = c == null ? null : servers.get(c.serverId);
        if (k == null) { reply(x, 404, error("unknown link")); return; }
        synchronized (k) {
            if (post == null) {
                if (c.used || System.currentTimeMillis() > c.expires) { reply(x, 410, error("this link was used or has expired")); return; }
                c.used = true;
                k.openUntil = System.currentTimeMillis() + FIFTEEN_MINUTES;
                JsonObject o = k.status.deepCopy();
                o.addProperty("serverId", c.serverId);
                if (k.heartbeat != null) o.add("heartbeat", k.heartbeat);
                reply(x, 200, o);
                return;
            }
            if (!c.used || !k.open()) { reply(x, 403, error("open the panel first")); return; }
            JsonObject o = new JsonObject();
            if (post.has("config") && post.get("config").isJsonObject()) {
                k.config = post.getAsJsonObject("config");
                o.addProperty("version", ++k.version);
            }
            if (post.has("removeNotes") && post.get("removeNotes").isJsonArray()) {
                if (k.removeNotes == null) k.removeNotes = new JsonArray();
                k.removeNotes.addAll(post.getAsJsonArray("removeNotes"));
            }
            reply(x, 200, o);
        }
    }

    private static JsonObject json(String body) { return JsonParser.parseString(body).getAsJsonObject(); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void reply(HttpExchange x, int status, JsonObject body) throws IOException {
        x.getResponseHeaders().add("Content-Type", "application/json");
        send(x, status, body.toString());
    }

    private static void text(HttpExchange x, int status, String body) throws IOException {
        x.getResponseHeaders().add("Content-Type", "text/plain");
        send(x, status, body);
    }

    private static void send(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
