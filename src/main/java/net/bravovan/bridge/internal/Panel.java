package net.bravovan.bridge.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the server connected to its Vayxo panel: once a minute (and on every
 * tick while the panel has the server open) it posts server status - live
 * data, recent joins, the config, notes and NPC names - to the API, and
 * applies config changes the panel sends back to config.yml.
 */
public final class Panel {

    /** Keys that must never be overwritten from the panel (local-only safety switches). */
    private static final Set<String> LOCAL_ONLY =
            Set.of("api-url", "menus.allow-console-actions");

    public record Join(String name, String version, String mc, long t, boolean first) {}

    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private final JavaPlugin plugin;
    private final String serverId;
    private final String secret;
    private final Supplier<JsonObject> live;
    private final Runnable onApplied;        // run after a new config was applied

    private final ConcurrentLinkedQueue<Join> joins = new ConcurrentLinkedQueue<>();
    private volatile boolean panelOpen;
    /**
     * Read by tick() and written by apply(), which runs through Tasks.global, hence volatile.
     */
    private volatile long applied; // last config version written to disk
    private volatile String applyError;
    private long lastFull;

    public Panel(JavaPlugin plugin, String serverId,
                 Supplier<JsonObject> live, Runnable onApplied) {
        this.plugin = plugin;
        this.serverId = serverId;
        this.live = live;
        this.onApplied = onApplied;
        this.secret = loadSecret(plugin.getDataFolder().toPath().resolve("panel-secret.txt"));
    }

    /** Stable per-install secret persisted in the plugin's data folder. */
    private static String loadSecret(Path file) {
        try {
            // strip() drops a trailing newline left by editing the file by hand.
            if (Files.exists(file)) return Files.readString(file, StandardCharsets.UTF_8).strip();
            // 32 random bytes give a 64-character hex secret.
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            String s = HexFormat.of().formatHex(b);
            Files.createDirectories(file.getParent());
            Files.writeString(file, s, StandardCharsets.UTF_8);
            return s;
        } catch (Exception e) {
            // A fresh random secret is used for this run only and is not saved, so the panel
            // refuses it after a restart.
            Bukkit.getLogger().warning("[VayxoBridge] panel-secret.txt unusable: " + e.getMessage());
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            return HexFormat.of().formatHex(b);
        }
    }

    public void joined(Join j) {
        // Trimming polls from the head, so the oldest joins go first. The queue holds at most 200.
        joins.add(j);
        while (joins.size() > 200) joins.poll(); // keep only the newest joins
    }

    public String apiUrl() {
        // Trailing slashes are removed, so api + "/v1/..." has exactly one slash.
        return plugin.getConfig().getString("api-url", "").strip().replaceFirst("/+$", "");
    }

    /** Pushes status to the panel and applies any config it sends back. */
    public void tick() {
        String api = apiUrl();
        if (api.isEmpty()) return;
        long now = System.currentTimeMillis();
        // lastFull starts at 0, so the first tick is full. After that, a full push happens at most
        // once every 60 s, and between pushes a light request is sent only while the panel is
        // open.
        boolean full = now - lastFull >= 60_000;
        if (!full && !panelOpen) return;

        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("secret", secret);
        // Reports the last config version written, so the panel can tell which version the server
        // already has.
        body.addProperty("applied", applied);
        if (applyError != null) body.addProperty("applyError", applyError);
        List<Join> drained = new ArrayList<>();
        if (full) {
            lastFull = now;
            body.addProperty("name", plugin.getConfig().getString("server.name", "Server"));
            JsonObject l = live.get();
            JsonArray js = new JsonArray();
            Join j;
            // Joins are drained here, so each one goes into only one delivered request body.
            while ((j = joins.poll()) != null) {
                drained.add(j);
                JsonObject o = new JsonObject();
                o.addProperty("name", j.name());
                o.addProperty("v", j.version());
                o.addProperty("mc", j.mc());
                o.addProperty("t", j.t());
                o.addProperty("first", j.first());
                js.add(o);
            }
            l.add("joins", js);
            body.add("live", l);
            body.add("config", toJson(plugin.getConfig()));
            body.add("notes", ServerNotes.summary());
            body.add("npcs", NpcCosmetics.names());
        }

        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(
                            URI.create(api + "/v1/bridge/sync"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 ends this tick and queues the joins again. Only a 403 logs
            // the reply body.
            if (r.statusCode() != 200) {
                if (r.statusCode() == 403) plugin.getLogger().warning("Vayxo panel: " + r.body());
                drained.forEach(this::joined);
                return;
            }
            drained.clear(); // delivered
            JsonObject res = JsonParser.parseString(r.body()).getAsJsonObject();
            // A reply without "panel" counts as closed, which falls back to minute-long intervals.
            panelOpen = res.has("panel") && res.get("panel").getAsBoolean();
            // Server notes removed in the panel arrive as ids.
            if (res.has("removeNotes") && res.get("removeNotes").isJsonArray()) {
                List<String> ids = new ArrayList<>();
                res.getAsJsonArray("removeNotes").forEach(e -> ids.add(e.getAsString()));
                int n = ServerNotes.remove(ids);
                if (n > 0) {
                    plugin.getLogger().info("Vayxo panel: removed " + n + " server note" + (n == 1 ? "" : "s"));
                    lastFull = 0; // re-push the note list right away
                }
            }
            if (res.has("config") && res.get("config").isJsonObject()) {
                long version = res.get("version").getAsLong();
                // Only a newer version is applied. Repeats of the current version are ignored.
                if (version > applied) {
                    JsonObject cfg = res.getAsJsonObject("config");
                    // Handed to Tasks.global instead of being applied inline in this request path.
                    Tasks.global(() -> apply(cfg, version));
                }
            }
        } catch (Exception e) {
            // panel unreachable or bad reply, retried on a later tick with the joins queued again
            drained.forEach(this::joined);
        }
    }

    /** Writes the panel's config over the local one (local-only keys kept). */
    private void apply(JsonObject cfg, long version) {
        try {
            FileConfiguration config = plugin.getConfig();
            Map<String, Object> keepLocal = new LinkedHashMap<>();
            // Local-only values are captured before the overwrite and restored afterwards. A key
            // absent locally is restored as null, which removes it, so the panel can't add one
            // either.
            for (String k : LOCAL_ONLY) keepLocal.put(k, config.get(k));
            // Keys are copied because set(key, null) removes entries while they are iterated.
            // Top-level keys the panel omits are deleted.
            for (String key : new ArrayList<>(config.getKeys(false))) {
                if (!cfg.has(key)) config.set(key, null);
            }
            for (Map.Entry<String, JsonElement> e : cfg.entrySet()) {
                // Objects become sections, so the local-only keys below are set inside them.
                Object value = fromJson(e.getValue());
                if (value instanceof Map<?, ?> m) config.createSection(e.getKey(), m);
                else config.set(e.getKey(), value);
            }
            keepLocal.forEach(config::set);
            plugin.saveConfig();
            // Reload so getConfig() returns what was just saved.
            plugin.reloadConfig();
            applied = version;
            applyError = null;
            onApplied.run();
            plugin.getLogger().info("Vayxo panel: settings changed (version " + version + ")");
        } catch (Exception e) {
            applied = version; // bad config: don't retry every minute
            // Sent as applyError on the next tick, until a later version applies cleanly.
            applyError = e.getMessage();
            plugin.getLogger().warning("Vayxo panel: couldn't apply settings - " + e.getMessage());
        }
    }

    public record LinkResult(String url, String error) {}

    /** POST /v1/bridge/panel-code, returns the panel URL to open in a browser. */
    public LinkResult link() {
        String api = apiUrl();
        if (api.isEmpty()) return new LinkResult(null, "Set api-url in config.yml to connect the owner panel.");
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("secret", secret);
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(
                            URI.create(api + "/v1/bridge/panel-code"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status check so the panel's "error" text can be shown.
            // A non-JSON body throws and is handled by the catch below.
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            if (r.statusCode() != 200) {
                return new LinkResult(null, o.has("error") ? o.get("error").getAsString() : "HTTP " + r.statusCode());
            }
            lastFull = 0; // push full status right away so the panel has data
            return new LinkResult(o.get("url").getAsString(), null);
        } catch (Exception e) {
            return new LinkResult(null, "Can't reach the Vayxo API (" + e.getMessage() + ")");
        }
    }

    // ── config <-> json ────────────────────────────────────────────────

    static JsonElement toJson(Object v) {
        if (v instanceof ConfigurationSection s) {
            JsonObject o = new JsonObject();
            for (String k : s.getKeys(false)) o.add(k, toJson(s.get(k)));
            return o;
        }
        if (v instanceof Map<?, ?> m) {
            JsonObject o = new JsonObject();
            m.forEach((k, x) -> o.add(String.valueOf(k), toJson(x)));
            return o;
        }
        if (v instanceof List<?> l) {
            JsonArray a = new JsonArray();
            l.forEach(x -> a.add(toJson(x)));
            return a;
        }
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        // Any other value, such as a string or enum, is stored as its String.valueOf form.
        return v == null ? JsonNull.INSTANCE : new JsonPrimitive(String.valueOf(v));
    }

    static Object fromJson(JsonElement e) {
        // A JSON null becomes null, and config.set treats null as removing the key.
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                m.put(x.getKey(), fromJson(x.getValue()));
            }
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(fromJson(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            // Whole numbers below 1e15 become long so integer settings don't turn into doubles.
            // For example, 5 becomes 5L, 2.5 stays 2.5 and 1e16 stays a double.
            return (d == Math.rint(d) && Math.abs(d) < 1e15) ? (Object) (long) d : d;
        }
        return p.getAsString();
    }
}
