/*
 * Tracks the mod lists reported by joining clients. parse turns a hello message's mods array into
 * bounded Mod records with control characters stripped. log then filters them through interesting,
 * adds each kept mod to a shared tally, records named detections in a bounded newest-first list,
 * and appends one line to a per-day file. top and detections read the tally and the list back out
 * as Gson objects. The tally is a concurrent map, while the detection list is guarded by
 * synchronizing on the list itself in both its writer and its reader.
 */
package net.bravovan.bridge.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which mods joining players have: keeps an in-memory per-mod tally,
 * appends a per-day log (mod-logs/YYYY-MM-DD.log), keeps the most recent
 * detections, and exposes the top mods.
 */
public final class ModLog {

    private ModLog() {}

    /** One mod from the client's mod list. */
    public record Mod(String id, String name, String version) {}

    /**
     * Join counts keyed by "id|name", updated from any thread; see log for how the key is built.
     */
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();
    /**
     * Newest-first detection records, capped at 100; a plain ArrayList, so every access goes
     * through synchronized (DETECTIONS).
     */
    private static final List<Map<String, Object>> DETECTIONS = new ArrayList<>();

    /** Parses the mod list out of a hello message, bounded & sanitized. */
    public static List<Mod> parse(JsonObject hello) {
        List<Mod> out = new ArrayList<>();
        if (!hello.has("mods") || !hello.get("mods").isJsonArray()) return out;
        for (JsonElement el : hello.getAsJsonArray("mods")) {
            // Entries past the 600th, and non-object entries, are skipped rather than ending the
            // loop, so at most 600 mods are kept.
            if (out.size() >= 600 || !el.isJsonObject()) continue;
            JsonObject m = el.getAsJsonObject();
            String id = clip(str(m, "id"), 64);
            // A mod whose id is missing, non-primitive or empty after cleaning is dropped; name
            // and version may be empty.
            if (id.isEmpty()) continue;
            // Ids are lowercased with Locale.ROOT, so the prefix checks in interesting and the
            // tally keys do not depend on the server's locale.
            out.add(new Mod(id.toLowerCase(Locale.ROOT), clip(str(m, "name"), 80), clip(str(m, "version"), 40)));
        }
        return out;
    }

    /** False for engine/loader mods that every client shares; those are not logged. */
    public static boolean interesting(Mod m) {
        String id = m.id();
        // The prefix checks are broad: an id such as "fabric-api" is excluded, as is any id that
        // begins with "velo".
        return !(id.equals("minecraft") || id.equals("java") || id.startsWith("fabric")
                || id.equals("fabricloader") || id.startsWith("velo") || id.equals("mixinextras")
                || id.startsWith("org_") || id.startsWith("com_") || id.startsWith("net_")
                || id.startsWith("io_"));
    }

    /** Records a join: tallies counts, stores detections, appends the log line. */
    public static void log(Path dataDir, String player, String veloVersion, List<Mod> mods, List<String> detected) {
        for (Mod m : mods) {
            if (!interesting(m)) continue;
            // An empty name falls back to the id, e.g. id "foo" with name "" counts under
            // "foo|foo", but with name "Foo" it counts under "foo|Foo", so the same mod can be
            // tallied under two keys.
            String key = m.id() + "|" + (m.name().isEmpty() ? m.id() : m.name());
            // merge is atomic per key on a ConcurrentHashMap, so concurrent joins do not lose
            // counts.
            COUNTS.merge(key, 1, Integer::sum);
        }
        synchronized (DETECTIONS) {
            if (!detected.isEmpty()) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("player", player);
                d.put("mods", detected);
                d.put("t", System.currentTimeMillis());
                // Inserting at index 0 shifts the list; the loop below then trims the oldest
                // entries from the tail down to 100.
                DETECTIONS.add(0, d); // newest first
                while (DETECTIONS.size() > 100) DETECTIONS.remove(DETECTIONS.size() - 1);
            }
        }
        // Any failure to create the directory or write the file is swallowed, after the tally and
        // the detections have already been updated.
        try {
            Path dir = Files.createDirectories(dataDir.resolve("mod-logs"));
            // Each line carries only the local time of day; the date is in the file name.
            StringBuilder line = new StringBuilder(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                    .append(' ').append(player).append(" (Vayxo ").append(veloVersion).append(")");
            if (!detected.isEmpty()) line.append(" DETECTED: ").append(String.join(", ", detected));
            line.append(" mods: ");
            List<String> names = new ArrayList<>();
            for (Mod m : mods) if (interesting(m)) names.add(m.id() + (m.version().isEmpty() ? "" : "@" + m.version()));
            // A dash marks a join with no interesting mods, so every join still writes one line.
            line.append(names.isEmpty() ? "-" : String.join(", ", names)).append('\n');
            // LocalDate.toString gives ISO yyyy-MM-dd, so lines go to a new file after local
            // midnight; CREATE plus APPEND creates the file on the first write of the day.
            Files.writeString(dir.resolve(LocalDate.now() + ".log"), line.toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) { /* write failures are ignored */ }
    }

    /** Top mods by join count, "id|name" -> count. */
    public static JsonObject top(int n) {
        JsonObject o = new JsonObject();
        // Sorts by descending count; tied entries come out in the map's iteration order, and the
        // JsonObject keeps insertion order, so the highest count is listed first.
        COUNTS.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(n)
                .forEach(e -> o.addProperty(e.getKey(), e.getValue()));
        return o;
    }

    /** Recent detections (newest first). */
    public static JsonArray detections() {
        JsonArray a = new JsonArray();
        // Takes the same lock as log, so the list cannot change while it is being copied.
        synchronized (DETECTIONS) {
            for (Map<String, Object> d : DETECTIONS) {
                JsonObject o = new JsonObject();
                o.addProperty("player", String.valueOf(d.get("player")));
                // The stored list is flattened into one comma-separated string.
                o.addProperty("mods", String.join(", ", (List<String>) d.get("mods")));
                // The cast relies on log storing System.currentTimeMillis(), which is boxed as a
                // Long.
                o.addProperty("t", (long) d.get("t"));
                a.add(o);
            }
        }
        return a;
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and non-primitive values (objects, arrays, JSON null) yield an empty
        // string; numbers and booleans come back as their text.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static String clip(String s, int max) {
        // Stripping happens before clipping, so the limit counts only kept characters, e.g. a
        // 70-character name with two control characters becomes 68 characters and stays whole
        // under a limit of 80.
        String t = (s == null ? "" : s.replaceAll("[\\p{Cntrl}§]", ""));
        return t.length() > max ? t.substring(0, max) : t;
    }
}
