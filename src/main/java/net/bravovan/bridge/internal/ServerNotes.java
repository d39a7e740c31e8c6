/*
 * Keeps a shared set of world-anchored notes in memory, keyed by id, and stores them as one JSON
 * document. load fills the map from disk, and flush writes it back through a temporary file, but
 * only after an edit has set the dirty flag. put, check and delete handle client messages: they
 * apply the config rules and ownership, then replace or remove the stored note under the class
 * lock. After that they reply to the sender and broadcast to Velo players in the note's world.
 * Every read or write of the map and the flag goes through the class monitor.
 */
package net.bravovan.bridge.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Server-wide notes anchored in the world, kept in {@code server-notes.json}.
 *
 * <p>Rules are the server's and are checked against the player who sent the
 * message.</p>
 */
public final class ServerNotes {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Maps note id to the stored note object. Insertion order decides the order of the file and of
     * sendAll, and replacing an existing id keeps its place. After a note is inserted it is
     * replaced, never changed in place.
     */
    private static final Map<String, JsonObject> NOTES = new LinkedHashMap<>();
    /**
     * Any style outside this list becomes "paper" in put.
     */
    private static final List<String> STYLES = List.of("paper", "sticky", "glass", "sign", "neon");
    /**
     * Set by load. While it is null, flush does nothing.
     */
    private static Path file;
    /**
     * Set by every change and cleared by flush before it writes. A failed write sets it again.
     */
    private static boolean dirty;

    private ServerNotes() {}

    // ---------------- data ----------------

    public static synchronized void load(Path dataDir) {
        // The file path is kept even when reading fails, so a later flush writes to the same
        // place.
        file = dataDir.resolve("server-notes.json");
        // Cleared first, so a missing file leaves no notes behind. An unreadable file keeps only
        // the notes read before the failure, and a copy of it is kept as server-notes.json.bad.
        NOTES.clear();
        try {
            if (Files.exists(file)) {
                // A top-level value that is not an object, or a missing "notes" array, throws and
                // ends up in the catch below.
                JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("notes")) {
                    JsonObject n = e.getAsJsonObject();
                    // A repeated id keeps the later note. An entry without an id is skipped.
                    if (str(n, "id") != null) NOTES.put(str(n, "id"), n);
                }
            }
        } catch (Exception e) {
            Bukkit.getLogger().warning("[VayxoBridge] server-notes.json unreadable: " + e.getMessage());
            // The next flush writes over the file, so the notes that weren't read stay in the copy.
            try {
                Files.copy(file, file.resolveSibling("server-notes.json.bad"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
        }
    }

    /**
     * The snapshot is serialised under the lock, and the disk I/O runs outside it, so other
     * threads aren't held up by the write.
     */
    public static void flush() {
        String json;
        synchronized (ServerNotes.class) {
            if (!dirty || file == null) return;
            // The flag is cleared before the write, not after it. An edit that lands during the
            // write sets it again and is written by the next flush.
            dirty = false;
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            NOTES.values().forEach(a::add);
            o.add("notes", a);
            json = GSON.toJson(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("server-notes.json.tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            // The temporary file is moved over the real one, so server-notes.json holds either the
            // old or the new content, never a half-written mix.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            // Restoring the flag makes the next flush try the whole write again.
            synchronized (ServerNotes.class) { dirty = true; }
        }
    }

    // ---------------- rules ----------------

    private static ConfigurationSection cfg(ConfigurationSection root) {
        // Returns null when the root or the section is missing. Within this class, every caller
        // other than enabled runs only after enabled has passed, so there the section is present.
        return root == null ? null : root.getConfigurationSection("notes.server-wide");
    }

    public static boolean enabled(ConfigurationSection root) {
        ConfigurationSection c = cfg(root);
        // Both notes.server-wide.enabled (default false) and notes.enabled (default true) must be
        // true. A missing section means off.
        return c != null && c.getBoolean("enabled", false) && root.getBoolean("notes.enabled", true);
    }

    private static boolean mayPlace(Player p, ConfigurationSection root) {
        // A blank or absent permission lets anyone place a note.
        String perm = cfg(root).getString("permission", "");
        return perm.isBlank() || p.hasPermission(perm);
    }

    private static boolean manager(Player p) {
        // The manage permission lets a player edit other players' notes and skip the area rules
        // and the quota.
        return p.hasPermission("velobridge.notes.manage");
    }

    /** {@code null} = allowed; otherwise the reason the spot is refused. */
    static String placeError(ConfigurationSection root, String world, double x, double z) {
        // Blocked areas are checked first and win even over a spot that also lies inside an
        // allowed area. The message names the first blocked area that matches.
        for (Map<?, ?> a : root.getMapList("notes.blocked-areas")) {
            if (in(a, world, x, z)) return "Notes can't be placed in " + a.get("name") + ".";
        }
        List<Map<?, ?>> areas = cfg(root).getMapList("areas");
        // With no allowed areas configured, any spot outside the blocked areas is accepted.
        if (areas.isEmpty()) return null;
        for (Map<?, ?> a : areas) {
            if (in(a, world, x, z)) return null;
        }
        // The refusal lists every allowed area, for example "Server notes only go in: Spawn,
        // Market.".
        StringBuilder names = new StringBuilder();
        for (Map<?, ?> a : areas) {
            if (names.length() > 0) names.append(", ");
            names.append(a.get("name"));
        }
        return "Server notes only go in: " + names + ".";
    }

    private static boolean in(Map<?, ?> a, String world, double x, double z) {
        // An area without a world key matches every world.
        if (a.get("world") != null && !String.valueOf(a.get("world")).equals(world)) return false;
        double x1 = d(a.get("x1")), x2 = d(a.get("x2")), z1 = d(a.get("z1")), z2 = d(a.get("z2"));
        // Corners may come in either order, and the upper bound is raised by 1 to cover the whole
        // block. For example, x1=10 and x2=5 accept x from 5.0 to 11.0, so x=10.7 is inside.
        // Height is not checked.
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) + 1
                && z >= Math.min(z1, z2) && z <= Math.max(z1, z2) + 1;
    }

    /**
     * A missing or non-numeric corner counts as 0.
     */
    private static double d(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }

    // ---------------- wire ----------------

    /** A note as this player sees it: whether they own it and whether they
     *  may edit it (owner or manager). */
    private static JsonObject view(JsonObject n, Player p) {
        // The copy keeps the per-player mine and canEdit flags out of the stored note and the
        // file.
        JsonObject v = n.deepCopy();
        boolean mine = p.getUniqueId().toString().equals(str(n, "owner"));
        v.addProperty("mine", mine);
        v.addProperty("canEdit", mine || manager(p));
        return v;
    }

    /** Sends every note in the player's world, bounded by count and size. */
    public static void sendAll(Player p, ConfigurationSection root) {
        JsonObject m = Protocol.message("server_notes");
        boolean on = enabled(root);
        m.addProperty("enabled", on);
        JsonArray list = new JsonArray();
        if (on) {
            ConfigurationSection c = cfg(root);
            m.addProperty("canPlace", mayPlace(p, root));
            m.addProperty("max", c.getInt("max-per-player", 5));
            m.addProperty("manage", manager(p));
            m.addProperty("whiteboards", c.getBoolean("whiteboards", true)
                    && root.getBoolean("notes.whiteboards", true));
            String world = p.getWorld().getName();
            synchronized (ServerNotes.class) {
                int bytes = 0;
                for (JsonObject n : NOTES.values()) {
                    // Notes in other worlds are skipped. After 400 notes are listed, every
                    // remaining note is skipped too.
                    if (!world.equals(str(n, "bw")) || list.size() >= 400) continue;
                    JsonObject v = view(n, p);
                    // The budget counts characters of each player's view, not encoded bytes.
                    int size = v.toString().length();
                    // Listing stops at the first note that would pass 900,000. With 899,000 used,
                    // a 2,000-character note ends the list, and smaller notes after it are not
                    // tried.
                    if (bytes + size > 900_000) break;
                    bytes += size;
                    list.add(v);
                }
            }
        }
        m.add("notes", list);
        Protocol.send(p, m);
    }

    /**
     * Receivers are picked by the note's stored world ("bw"). A removal carries only the id, while
     * an update carries a view built for each receiver, so mine and canEdit can differ from player
     * to player.
     */
    private static void broadcast(JsonObject n, boolean removed) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!Players.isVelo(p.getUniqueId())) continue;
            if (!p.getWorld().getName().equals(str(n, "bw"))) continue;
            if (removed) {
                JsonObject m = Protocol.message("server_note_remove");
                m.addProperty("id", str(n, "id"));
                Protocol.send(p, m);
            } else {
                JsonObject m = Protocol.message("server_note");
                m.add("note", view(n, p));
                Protocol.send(p, m);
            }
        }
    }

    private static void reply(Player p, String ref, String error, JsonObject note) {
        JsonObject m = Protocol.message("note_result");
        // ref echoes the client's value so it can match the result to its request. A note is
        // attached only on success.
        m.addProperty("ref", ref);
        m.addProperty("ok", error == null);
        if (error != null) m.addProperty("error", error);
        if (note != null) m.add("note", view(note, p));
        Protocol.send(p, m);
    }

    public static void put(Player p, JsonObject msg, ConfigurationSection root) {
        String ref = str(msg, "ref");
        if (!enabled(root)) { reply(p, ref, "Server notes are off here.", null); return; }
        // The 30,000 limit applies to the whole incoming note as serialised JSON, before any field
        // is clipped.
        if (!msg.has("note") || !msg.get("note").isJsonObject()
                || msg.get("note").toString().length() > 30_000) {
            reply(p, ref, "That note is too big.", null); return;
        }
        JsonObject in = msg.getAsJsonObject("note");
        String id = str(in, "id");
        JsonObject old;
        // The lookup holds the lock only briefly. A missing id, or one that isn't stored, is
        // treated as a new note and gets a new server-made id.
        synchronized (ServerNotes.class) { old = id == null ? null : NOTES.get(id); }
        boolean mine = old != null && p.getUniqueId().toString().equals(str(old, "owner"));
        if (old != null && !mine && !manager(p)) {
            reply(p, ref, "Only " + str(old, "ownerName") + " can change this note.", null); return;
        }
        // The place permission is checked only for new notes, so an owner can still edit an
        // existing note without it.
        if (old == null && !mayPlace(p, root)) { reply(p, ref, "You can't place server notes here.", null); return; }

        // Missing or non-numeric coordinates read as 0.
        double x = num(in, "x"), y = num(in, "y"), z = num(in, "z");
        Location at = p.getLocation();
        // Coordinates are compared exactly. Text-only edits skip the distance and area checks, so
        // a note in an area that is now blocked can still be edited.
        boolean moved = old == null || num(old, "x") != x || num(old, "y") != y || num(old, "z") != z;
        if (moved) {
            // A new or moved note must be within 16 blocks of the player.
            if (Math.abs(at.getX() - x) > 16 || Math.abs(at.getY() - y) > 16 || Math.abs(at.getZ() - z) > 16) {
                reply(p, ref, "Stand next to the spot to place a server note there.", null); return;
            }
            // The area check uses the player's current world, not the note's stored one. Managers
            // may ignore area refusals but not the 16-block distance.
            String err = placeError(root, at.getWorld().getName(), x, z);
            if (err != null && !manager(p)) { reply(p, ref, err, null); return; }
        }
        // Managers have no per-player quota.
        if (old == null && !manager(p)) {
            // A max of 0 or less means no limit. With max 5 and five owned notes, a sixth is
            // refused.
            int max = cfg(root).getInt("max-per-player", 5);
            long have;
            synchronized (ServerNotes.class) {
                have = NOTES.values().stream().filter(n -> p.getUniqueId().toString().equals(str(n, "owner"))).count();
            }
            if (max > 0 && have >= max) {
                reply(p, ref, "You already have " + have + " server notes (most: " + max + "). "
                        + "Remove one first.", null); return;
            }
        }

        // Editing starts from a copy of the stored note, so id, owner, created and an unsent board
        // carry over.
        JsonObject n = old == null ? new JsonObject() : old.deepCopy();
        long now = System.currentTimeMillis();
        if (old == null) {
            // The id is "srv-" followed by the first 12 hex digits of a random UUID with its
            // dashes removed.
            n.addProperty("id", "srv-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            n.addProperty("owner", p.getUniqueId().toString());
            n.addProperty("ownerName", p.getName());
            n.addProperty("created", now);
            n.addProperty("bw", at.getWorld().getName());
        }
        n.addProperty("updated", now);
        n.addProperty("editorName", p.getName());
        // The version goes up by one on each put and is 1 for a new note.
        n.addProperty("version", (n.has("version") ? n.get("version").getAsInt() : 0) + 1);
        n.addProperty("x", x); n.addProperty("y", y); n.addProperty("z", z);
        // A moved note takes the player's current world as its stored world.
        if (moved) n.addProperty("bw", at.getWorld().getName());
        // clip turns a missing value into "" and strips § before cutting to length.
        n.addProperty("title", clip(str(in, "title"), 80));
        n.addProperty("text", clip(str(in, "text"), 2000));
        // Only the low 24 bits are kept, so 0x12345678 becomes 0x345678. The default applies only
        // when the key is absent.
        n.addProperty("color", in.has("color") ? (in.get("color").getAsInt() & 0xFFFFFF) : 0xF5D76E);
        n.addProperty("icon", clip(str(in, "icon"), 40));
        String style = str(in, "style");
        n.addProperty("style", style != null && STYLES.contains(style) ? style : "paper");
        // Size is clamped to 0.3–4.0 with a default of 1.0, so 10 becomes 4.0.
        n.addProperty("size", Math.max(0.3, Math.min(4.0, in.has("size") ? num(in, "size") : 1.0)));
        // face is true unless the client sends it.
        n.addProperty("face", !in.has("face") || in.get("face").getAsBoolean());
        n.addProperty("yaw", num(in, "yaw"));
        n.addProperty("kind", "note");
        n.addProperty("share", "server");

        // The checklist is rebuilt from the input on each put, so leaving checks out clears the
        // stored ones.
        JsonArray checks = new JsonArray();
        if (in.has("checks") && in.get("checks").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("checks")) {
                // Entries that are not objects are skipped and don't count toward the limit of 30.
                if (checks.size() >= 30 || !e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("id", clip(str(c, "id") == null
                        ? UUID.randomUUID().toString().substring(0, 8) : str(c, "id"), 16));
                out.addProperty("text", clip(str(c, "text"), 120));
                out.addProperty("done", c.has("done") && c.get("done").getAsBoolean());
                if (str(c, "doneBy") != null) out.addProperty("doneBy", clip(str(c, "doneBy"), 16));
                checks.add(out);
            }
        }
        n.add("checks", checks);

        boolean boards = cfg(root).getBoolean("whiteboards", true) && root.getBoolean("notes.whiteboards", true);
        if (boards && in.has("board") && in.get("board").isJsonArray()) {
            JsonArray board = in.getAsJsonArray("board");
            // The board is stored as sent, with no per-entry limits. More than 300 entries store
            // an empty board instead.
            n.add("board", board.size() > 300 ? new JsonArray() : board);
        } else if (!boards) {
            // With whiteboards off, any stored board is cleared. With them on but no board sent,
            // the copied board stays.
            n.add("board", new JsonArray());
        }

        // The reply and broadcast of the stored note happen after the lock is released.
        synchronized (ServerNotes.class) {
            // An edit of a note that was deleted meanwhile is dropped, so the note stays gone.
            if (old != null && !NOTES.containsKey(id)) { reply(p, ref, "That note was removed.", null); return; }
            NOTES.put(n.get("id").getAsString(), n); dirty = true;
        }
        // The sender gets the result and then, if eligible, the broadcast of the same note.
        reply(p, ref, null, n);
        broadcast(n, false);
    }

    /** Any player may tick or untick a box on a note. */
    public static void check(Player p, JsonObject msg, ConfigurationSection root) {
        // Checks that fail here end the call with no reply at all.
        if (!enabled(root)) return;
        JsonObject n;
        synchronized (ServerNotes.class) {
            n = NOTES.get(str(msg, "id"));
            if (n == null || !n.has("checks")) return;
            // The ticks go to a copy that replaces the stored note, so a stored note never changes
            // while views of it are copied outside the lock.
            n = n.deepCopy();
            for (JsonElement e : n.getAsJsonArray("checks")) {
                JsonObject c = e.getAsJsonObject();
                // Every check whose id matches is set. If none matches, the note is still stored
                // again and marked dirty.
                if (!c.get("id").getAsString().equals(str(msg, "check"))) continue;
                // A missing done value means unticked.
                boolean done = msg.has("done") && msg.get("done").getAsBoolean();
                c.addProperty("done", done);
                if (done) {
                    c.addProperty("doneBy", p.getName());
                    c.addProperty("doneAt", System.currentTimeMillis());
                } else { c.remove("doneBy"); c.remove("doneAt"); }
            }
            NOTES.put(str(n, "id"), n);
            dirty = true;
        }
        broadcast(n, false);
    }

    /**
     * There is no enabled check here, so deleting works even while server notes are off. A request
     * for an unknown id, or from a player who is neither owner nor manager, is ignored without a
     * reply.
     */
    public static void delete(Player p, JsonObject msg) {
        JsonObject n;
        synchronized (ServerNotes.class) {
            n = NOTES.get(str(msg, "id"));
            if (n == null) return;
            if (!p.getUniqueId().toString().equals(str(n, "owner")) && !manager(p)) return;
            NOTES.remove(str(n, "id"));
            dirty = true;
        }
        broadcast(n, true);
    }

    // ---------------- commands support ----------------

    public static int remove(Collection<String> ids) {
        List<JsonObject> gone = new ArrayList<>();
        synchronized (ServerNotes.class) {
            for (String id : ids) {
                JsonObject n = NOTES.remove(id);
                if (n != null) gone.add(n);
            }
            // The flag is only raised, never cleared, so an earlier pending change is kept.
            dirty |= !gone.isEmpty();
        }
        // The removal broadcasts are handed to Tasks.global, and the count returns straight away.
        Tasks.global(() -> gone.forEach(n -> broadcast(n, true)));
        return gone.size();
    }

    /**
     * Matches the owner name saved when each note was created, ignoring case, rather than the
     * owner's UUID.
     */
    public static List<String> idsOf(String playerName) {
        List<String> out = new ArrayList<>();
        synchronized (ServerNotes.class) {
            for (JsonObject n : NOTES.values())
                if (playerName.equalsIgnoreCase(str(n, "ownerName"))) out.add(str(n, "id"));
        }
        return out;
    }

    public static synchronized int count() { return NOTES.size(); }

    /** Every server note, bounded, newest edits first. */
    public static synchronized JsonArray summary() {
        JsonArray a = new JsonArray();
        List<JsonObject> all = new ArrayList<>(NOTES.values());
        // Newest first by "updated". A note without it counts as 0 and sorts last.
        all.sort((x, y) -> Long.compare(
                y.has("updated") ? y.get("updated").getAsLong() : 0,
                x.has("updated") ? x.get("updated").getAsLong() : 0));
        for (JsonObject n : all) {
            if (a.size() >= 300) break;
            JsonObject o = new JsonObject();
            // Only keys present on the note are copied.
            for (String k : new String[] {"id", "ownerName", "title", "bw", "style"})
                if (n.has(k)) o.add(k, n.get(k));
            String text = str(n, "text");
            o.addProperty("text", text == null ? "" : clip(text, 160));
            // Coordinates are rounded to the nearest whole number.
            o.addProperty("x", Math.round(num(n, "x")));
            o.addProperty("y", Math.round(num(n, "y")));
            o.addProperty("z", Math.round(num(n, "z")));
            o.addProperty("checks", n.has("checks") ? n.getAsJsonArray("checks").size() : 0);
            // true only for a non-empty board.
            o.addProperty("board", n.has("board") && n.getAsJsonArray("board").size() > 0);
            o.addProperty("color", n.has("color") ? n.get("color").getAsInt() : 0xF5D76E);
            o.addProperty("updated", n.has("updated") ? n.get("updated").getAsLong() : 0L);
            a.add(o);
        }
        return a;
    }

    // ---------------- helpers ----------------

    private static String str(JsonObject o, String k) {
        // Numbers and booleans come back as text. Missing keys, JSON null, arrays and objects give
        // null.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    private static double num(JsonObject o, String k) {
        // A string or boolean that isn't a number reads as 0.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // § is stripped before cutting, so the limit counts what remains. "§aHi" with max 2 gives
        // "aH".
        s = s.replace("§", "");
        return s.length() > max ? s.substring(0, max) : s;
    }
}
