/*
 * Chooses music for each Velo player from configured boxes or per-world defaults, and sends a
 * start or stop message only when the choice changes. tick queues check on each player's task, and
 * check compares an encoded spec with the last one sent, kept in PLAYING. manual sets an override
 * in MANUAL that stops zone selection until a blank spec clears it, and forget drops both entries
 * for a player.
 */
package net.bravovan.bridge.internal;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Ambient sound zones: tells Velo players which music to play for the zone
 * or world they are in.
 */
public final class SoundZones {
    /**
     * Holds the last spec sent per player as "sound|volume|loop|source", or "manual" while music
     * is forced.
     */
    private static final Map<UUID, String> PLAYING = new ConcurrentHashMap<>();
    /**
     * Only the keys matter here; the map works as a set of players with forced music.
     */
    private static final Map<UUID, Boolean> MANUAL = new ConcurrentHashMap<>();

    private SoundZones() {}

    /** Queues a zone check for every Velo player not under manual music. */
    public static void tick(ConfigurationSection zones, ConfigurationSection worldMusic) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!Players.isVelo(p.getUniqueId()) || MANUAL.containsKey(p.getUniqueId())) continue;
            Tasks.forPlayer(p, () -> check(p, zones, worldMusic));
        }
    }

    private static void check(Player p, ConfigurationSection zones, ConfigurationSection worldMusic) {
        // Music forced after the check was queued wins.
        if (MANUAL.containsKey(p.getUniqueId())) return;
        Location l = p.getLocation();
        String best = null;
        // Starting at Integer.MIN_VALUE lets any zone win first. Because the comparison is strict,
        // the first zone in key order wins a tie.
        int bestPriority = Integer.MIN_VALUE;
        ConfigurationSection bestZone = null;

        if (zones != null) {
            for (String id : zones.getKeys(false)) {
                ConfigurationSection z = zones.getConfigurationSection(id);
                if (z == null || !z.getBoolean("enabled", true)) continue;
                // A zone without a world setting applies to the world named "world".
                if (!l.getWorld().getName().equals(z.getString("world", "world"))) continue;
                List<Double> a = z.getDoubleList("from");
                List<Double> b = z.getDoubleList("to");
                // from and to must each hold x, y and z. Zones with shorter lists are skipped.
                if (a.size() < 3 || b.size() < 3) continue;
                if (inside(l.getX(), a.get(0), b.get(0))
                        && inside(l.getY(), a.get(1), b.get(1))
                        && inside(l.getZ(), a.get(2), b.get(2))) {
                    int pr = z.getInt("priority", 0);
                    if (pr > bestPriority) { bestPriority = pr; best = id; bestZone = z; }
                }
            }
        }

        String spec;
        if (bestZone != null) {
            // Putting the zone id in the spec makes a switch between two zones with the same sound
            // count as a change. An example spec is "cave|0.8|true|zone:mine".
            spec = bestZone.getString("sound", "") + "|" + bestZone.getDouble("volume", 0.8)
                    + "|" + bestZone.getBoolean("loop", true) + "|zone:" + best;
        } else if (worldMusic != null && worldMusic.contains(l.getWorld().getName())) {
            // World music always uses volume 0.7 and loops.
            spec = worldMusic.getString(l.getWorld().getName()) + "|0.7|true|world";
        } else {
            spec = "";
        }

        String now = PLAYING.getOrDefault(p.getUniqueId(), "");
        // An unchanged spec sends nothing, so the track isn't restarted on every tick.
        if (spec.equals(now)) return;
        if (spec.isEmpty()) {
            PLAYING.remove(p.getUniqueId());
            Protocol.send(p, Protocol.message("music_stop"));
        } else {
            PLAYING.put(p.getUniqueId(), spec);
            String[] s = spec.split("\\|");
            send(p, s[0], Double.parseDouble(s[1]), Boolean.parseBoolean(s[2]));
        }
    }

    private static boolean inside(double v, double a, double b) {
        // The upper bound is raised by 1 to cover the whole block, so a=10 and b=5 accept 5.0 to
        // 11.0.
        return v >= Math.min(a, b) && v <= Math.max(a, b) + 1;
    }

    private static void send(Player p, String sound, double volume, boolean loop) {
        JsonObject m = Protocol.message("music");
        m.addProperty("sound", sound);
        // Volume is clamped to 0–1, so 1.5 is sent as 1.0.
        m.addProperty("volume", Math.max(0, Math.min(1.0, volume)));
        m.addProperty("loop", loop);
        Protocol.send(p, m);
    }

    /** Forced music for a player, overriding zones until cleared with a blank spec. */
    public static void manual(Player p, String spec) {
        // Clearing also empties PLAYING, so the next check sends whatever zone or world music
        // applies.
        if (spec == null || spec.isBlank()) {
            MANUAL.remove(p.getUniqueId());
            PLAYING.remove(p.getUniqueId());
            Protocol.send(p, Protocol.message("music_stop"));
            return;
        }
        String[] s = spec.split("\\|");
        // Volume defaults to 0.8. It is read before the player is marked forced, so a bad volume
        // leaves zone music on.
        double volume = s.length > 1 ? Double.parseDouble(s[1]) : 0.8;
        MANUAL.put(p.getUniqueId(), true);
        PLAYING.put(p.getUniqueId(), "manual");
        // Loop defaults to true when not given.
        send(p, s[0], volume, s.length <= 2 || Boolean.parseBoolean(s[2]));
    }

    /**
     * Drops both the last sent spec and any override for the player.
     */
    public static void forget(UUID uuid) { PLAYING.remove(uuid); MANUAL.remove(uuid); }

    public static final Map<UUID, double[][]> SELECTION = new HashMap<>();
}
