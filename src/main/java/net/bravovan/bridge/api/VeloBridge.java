package net.bravovan.bridge.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.bravovan.bridge.internal.Menus;
import net.bravovan.bridge.internal.Players;
import net.bravovan.bridge.internal.Protocol;
import net.bravovan.bridge.internal.SoundZones;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The public entry point. A server plugin calls methods on this class; the protocol
 * details live in the internal package.
 */
public final class VeloBridge {

    // Pending ping futures keyed by the nonce the client echoes back.
    private static final Map<String, CompletableFuture<Map<String, Integer>>> PINGS = new ConcurrentHashMap<>();

    /**
     * Only static methods are exposed, so the constructor is private and the class is never
     * instantiated.
     */
    private VeloBridge() {}

    /** True if the player runs Velo Client. */
    public static boolean isVelo(Player player) {
        return Players.isVelo(player.getUniqueId());
    }

    /** Cached identity/state for a player, or empty for vanilla players. */
    public static Optional<VeloPlayer> info(Player player) {
        return Optional.ofNullable(Players.get(player.getUniqueId()));
    }

    /** Every online player who runs Velo Client. */
    public static Collection<VeloPlayer> onlineVeloPlayers() {
        return Players.all();
    }

    // ===================================================================================
    //  Native client effects (toasts, countdowns, progress, shake, screen effects).
    // ===================================================================================

    public static void toast(Player player, String title, String text, int seconds) {
        JsonObject m = Protocol.message("toast");
        m.addProperty("title", title);
        m.addProperty("text", text);
        // The duration is clamped to 1–30 seconds, so 0 or a negative value still shows the toast
        // for one second, and 120 is sent as 30.
        m.addProperty("seconds", clamp(seconds, 1, 30));
        Protocol.send(player, m);
    }

    public static void countdown(Player player, String label, int seconds) {
        JsonObject m = Protocol.message("countdown");
        m.addProperty("label", label);
        // The countdown runs for at least one second and at most an hour (3600 seconds).
        m.addProperty("seconds", clamp(seconds, 1, 3600));
        Protocol.send(player, m);
    }

    public static void progress(Player player, String id, String label, double value) {
        JsonObject m = Protocol.message("progress");
        m.addProperty("id", id);
        m.addProperty("label", label);
        // Value is a fraction clamped to 0–1, e.g. 1.5 is sent as 1 and -0.2 as 0.
        m.addProperty("value", Math.max(0, Math.min(1, value)));
        Protocol.send(player, m);
    }

    public static void removeProgress(Player player, String id) {
        JsonObject m = Protocol.message("progress_remove");
        // Takes the same id that was given to progress.
        m.addProperty("id", id);
        Protocol.send(player, m);
    }

    public static void shake(Player player, double intensity, int millis) {
        JsonObject m = Protocol.message("shake");
        m.addProperty("intensity", Math.max(0, Math.min(1, intensity)));
        // Duration is clamped to 50 ms–10 s, so 0 becomes 50 and 30000 becomes 10000.
        m.addProperty("millis", clamp(millis, 50, 10000));
        Protocol.send(player, m);
    }

    /** An edge-of-screen vignette in your hex colour, e.g. {@code vignette(p, "#ff3b30", 0.6, 2000)}. */
    public static void vignette(Player player, String hexColor, double strength, int millis) {
        effect(player, "vignette", hexColor, strength, millis);
    }

    /** A full-screen colour tint in your hex colour. */
    public static void tint(Player player, String hexColor, double strength, int millis) {
        effect(player, "tint", hexColor, strength, millis);
    }

    /** Strip every active effect from the player's screen. */
    public static void clearEffects(Player player) {
        Protocol.send(player, Protocol.message("effects_clear"));
    }

    /**
     * Shared by vignette and tint, and the message type is the effect name. Unlike shake, a zero
     * duration is allowed here, and the cap is 600000 ms (ten minutes). The colour string is
     * passed on without checking.
     */
    private static void effect(Player player, String type, String hexColor, double strength, int millis) {
        JsonObject m = Protocol.message(type);
        m.addProperty("color", hexColor);
        m.addProperty("strength", Math.max(0, Math.min(1, strength)));
        m.addProperty("millis", clamp(millis, 0, 600_000));
        Protocol.send(player, m);
    }

    // ===================================================================================
    //  3D world tags and waypoints.
    // ===================================================================================

    /** Tag a list of players for the viewer; the viewer is skipped if listed. */
    public static void teammates(Player viewer, Collection<? extends Player> mates, String hexColor, int seconds) {
        JsonObject m = Protocol.message("teammates");
        JsonArray list = new JsonArray();
        for (Player mate : mates) {
            // Compared by UUID, so the viewer is left out whichever Player instance the collection
            // holds.
            if (mate.getUniqueId().equals(viewer.getUniqueId())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uuid", mate.getUniqueId().toString());
            o.addProperty("name", mate.getName());
            list.add(o);
        }
        m.add("list", list);
        m.addProperty("color", hexColor);
        // A negative duration is sent as 0, and there is no upper bound.
        m.addProperty("seconds", Math.max(0, seconds));
        Protocol.send(viewer, m);
    }

    /** Place a 3D waypoint at a fixed location. */
    public static void waypoint(Player player, String id, Location at, String label, String hexColor, int seconds) {
        JsonObject m = Protocol.message("waypoint");
        m.addProperty("id", id);
        m.addProperty("x", at.getX());
        m.addProperty("y", at.getY());
        m.addProperty("z", at.getZ());
        // A location without a world sends an empty world name instead of failing on null.
        m.addProperty("world", at.getWorld() == null ? "" : at.getWorld().getName());
        m.addProperty("label", label);
        m.addProperty("color", hexColor);
        m.addProperty("seconds", Math.max(0, seconds));
        Protocol.send(player, m);
    }

    public static void removeWaypoint(Player player, String id) {
        JsonObject m = Protocol.message("waypoint_remove");
        m.addProperty("id", id);
        Protocol.send(player, m);
    }

    // ===================================================================================
    //  Presence.
    // ===================================================================================

    /** Update the details and state lines of the player's presence. */
    public static void presence(Player player, String details, String state) {
        JsonObject m = Protocol.message("presence");
        m.addProperty("details", details);
        m.addProperty("state", state);
        Protocol.send(player, m);
    }

    // ===================================================================================
    //  Server-enforced module locking.
    // ===================================================================================

    /** Ask the client to lock the given modules, with a reason shown to the player. */
    public static void disableModules(Player player, List<String> moduleIds, String reason) {
        JsonObject m = Protocol.message("lock_modules");
        JsonArray ids = new JsonArray();
        // Ids are sent in list order, and a null list throws here.
        moduleIds.forEach(ids::add);
        m.add("modules", ids);
        m.addProperty("reason", reason);
        Protocol.send(player, m);
    }

    // ===================================================================================
    //  Interactive menus.
    // ===================================================================================

    /** Push a menu to the player. */
    public static void openMenu(Player player, VeloMenu menu) {
        Menus.open(player, menu);
    }

    public static void closeMenu(Player player) {
        Menus.close(player);
    }

    // ===================================================================================
    //  Custom HUD cards; ids are sent with an "api-" prefix.
    // ===================================================================================

    public static void hudText(Player player, String id, String title, String text, String color) {
        JsonObject m = hud(id, "text", title, color);
        m.addProperty("text", text);
        Protocol.send(player, m);
    }

    public static void hudBar(Player player, String id, String title, double value, String text, String color) {
        JsonObject m = hud(id, "bar", title, color);
        m.addProperty("value", Math.max(0, Math.min(1, value)));
        // A null text is sent as "" here, while hudText passes its text as given.
        m.addProperty("text", text == null ? "" : text);
        Protocol.send(player, m);
    }

    public static void hudTimer(Player player, String id, String title, long endsAtMillis, String color) {
        JsonObject m = hud(id, "timer", title, color);
        // The end time is sent unchanged, with no clamping or conversion.
        m.addProperty("endsAt", endsAtMillis);
        Protocol.send(player, m);
    }

    /** A small image card loaded from {@code url}; width and height are clamped to 4–256. */
    public static void hudImage(Player player, String id, String url, int width, int height) {
        // Image cards carry an empty title, and the null colour leaves the color key out.
        JsonObject m = hud(id, "image", "", null);
        m.addProperty("url", url);
        // Sizes are clamped to 4–256, so 1000 becomes 256 and 0 becomes 4.
        m.addProperty("w", clamp(width, 4, 256));
        m.addProperty("h", clamp(height, 4, 256));
        Protocol.send(player, m);
    }

    public static void hudRemove(Player player, String id) {
        JsonObject m = Protocol.message("hud_remove");
        // Uses the same "api-" prefix as hud(), so the id matches the one that was set.
        m.addProperty("id", "api-" + id);
        Protocol.send(player, m);
    }

    /**
     * Builds the common hud_set message. Every card id gets the "api-" prefix, a null title
     * becomes "", and a null colour omits the key.
     */
    private static JsonObject hud(String id, String type, String title, String color) {
        JsonObject m = Protocol.message("hud_set");
        m.addProperty("id", "api-" + id);
        m.addProperty("type", type);
        m.addProperty("title", title == null ? "" : title);
        if (color != null) m.addProperty("color", color);
        return m;
    }

    // ===================================================================================
    //  Cutscenes & audio.
    // ===================================================================================

    /**
     * A scripted camera move along {@code points} over {@code seconds}, with optional
     * cinematic bars. Vanilla players get a plain title instead, if {@code title}
     * is set.
     */
    public static void cutscene(Player player, String id, List<Location> points, double seconds,
                                boolean letterbox, String title, String subtitle) {
        // For vanilla players only a title is shown, with 10, 60 and 20 ticks of fade-in, stay and
        // fade-out. Nothing is sent when the title is null or empty.
        if (!isVelo(player)) {
            if (title != null && !title.isEmpty()) player.sendTitle(title, subtitle == null ? "" : subtitle, 10, 60, 20);
            return;
        }
        JsonObject m = Protocol.message("cutscene");
        m.addProperty("id", id);
        JsonArray pts = new JsonArray();
        // Each point is sent as [x, y, z, yaw, pitch] in that fixed order.
        for (Location l : points) {
            JsonArray p = new JsonArray();
            p.add(l.getX()); p.add(l.getY()); p.add(l.getZ());
            p.add(l.getYaw()); p.add(l.getPitch());
            pts.add(p);
        }
        m.add("points", pts);
        // The duration is at least one second and is sent in milliseconds, e.g. 2.5 becomes 2500.0
        // and 0.3 becomes 1000.0.
        m.addProperty("duration", Math.max(1.0, seconds) * 1000);
        m.addProperty("letterbox", letterbox);
        // Every cutscene sent from here has lock set to true.
        m.addProperty("lock", true);
        m.addProperty("title", title == null ? "" : title);
        m.addProperty("subtitle", subtitle == null ? "" : subtitle);
        Protocol.send(player, m);
    }

    public static void stopCutscene(Player player) {
        Protocol.send(player, Protocol.message("cutscene_stop"));
    }

    /** Play music on the player's client. */
    public static void music(Player player, String sound, double volume, boolean loop) {
        // Sent over the sound-zone channel as "sound|volume|loop".
        SoundZones.manual(player, sound + "|" + volume + "|" + loop);
    }

    public static void stopMusic(Player player) {
        // An empty payload stops the music.
        SoundZones.manual(player, "");
    }

    // ===================================================================================
    //  Transfer and client-side server ping.
    // ===================================================================================

    /** Transfer the player to another server address. */
    public static void transfer(Player player, String host, int port) {
        player.transfer(host, port);
    }

    /**
     * Ask the player's client to ping {@code servers} and return {@code serverName → latencyMs}.
     * Resolves empty for vanilla players and after a 6 second timeout.
     */
    public static CompletableFuture<Map<String, Integer>> pings(Player player, List<String> servers) {
        // Vanilla players get an empty map that is already complete, and no message is sent.
        if (!isVelo(player)) return CompletableFuture.completedFuture(Map.of());
        // A random nonce per request keeps concurrent requests, to one player or several, from
        // answering each other.
        String nonce = UUID.randomUUID().toString();
        // After 6 seconds without a reply the future completes with an empty map, so callers never
        // wait forever.
        CompletableFuture<Map<String, Integer>> future = new CompletableFuture<Map<String, Integer>>()
                .completeOnTimeout(Map.<String, Integer>of(), 6, TimeUnit.SECONDS);
        // The future is registered before the send, so a reply that arrives at once still finds
        // it.
        PINGS.put(nonce, future);
        // The entry is removed on any completion (reply, timeout or cancellation), so unanswered
        // requests never pile up in PINGS.
        future.whenComplete((r, e) -> PINGS.remove(nonce));

        JsonObject m = Protocol.message("ping");
        m.addProperty("nonce", nonce);
        JsonArray list = new JsonArray();
        servers.forEach(list::add);
        m.add("servers", list);
        Protocol.send(player, m);
        return future;
    }

    /** Completes the pending ping request for the given nonce, if any. */
    public static void completePings(String nonce, Map<String, Integer> results) {
        // Uses remove rather than get, so a duplicate reply for the same nonce does nothing.
        // Unknown or expired nonces are ignored too.
        CompletableFuture<Map<String, Integer>> future = PINGS.remove(nonce);
        if (future != null) future.complete(results);
    }

    // ------- helpers ------------------------------------------------------------------

    private static int clamp(int v, int min, int max) {
        // Assumes min <= max, e.g. clamp(45, 1, 30) returns 30.
        return Math.max(min, Math.min(max, v));
    }
}
