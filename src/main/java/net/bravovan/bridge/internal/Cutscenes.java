package net.bravovan.bridge.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bravovan.bridge.api.VeloBridge;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Cutscenes from config.yml (cutscenes.&lt;id&gt;: world, points as [x, y, z, yaw, pitch],
 * seconds, letterbox, title, subtitle, end), recorded in-game point by point.
 */
public final class Cutscenes {

    private Cutscenes() {}

    private record Recording(String id, List<Location> points) {}

    private static final Map<UUID, Recording> RECORDING = new ConcurrentHashMap<>();
    /** The cutscene each player is playing, for its end action. */
    private static final Map<UUID, String> PLAYING = new ConcurrentHashMap<>();

    /** Sends the cutscene; false when the id is not configured. */
    public static boolean play(Player p, ConfigurationSection cutscenes, String id, String serverName) {
        ConfigurationSection c = cutscenes == null ? null : cutscenes.getConfigurationSection(id);
        if (c == null) return false;
        World world = Bukkit.getWorld(c.getString("world", p.getWorld().getName()));
        List<Location> points = new ArrayList<>();
        List<?> raw = c.getList("points");
        for (Object o : raw == null ? List.of() : raw) {
            if (!(o instanceof List<?> l) || l.size() < 3) continue;
            points.add(new Location(world, num(l, 0), num(l, 1), num(l, 2), (float) num(l, 3), (float) num(l, 4)));
        }
        PLAYING.put(p.getUniqueId(), id);
        VeloBridge.cutscene(p, id, points, c.getDouble("seconds", 10), c.getBoolean("letterbox", true),
                c.getString("title", "").replace("%server%", serverName),
                c.getString("subtitle", "").replace("%server%", serverName));
        return true;
    }

    /** cutscene_done: the end action of the cutscene the player was playing, or null. */
    public static String done(Player p, String id, ConfigurationSection cutscenes) {
        if (!PLAYING.remove(p.getUniqueId(), id)) return null;
        String end = cutscenes == null ? "" : cutscenes.getString(id + ".end", "");
        return end.isBlank() ? null : end;
    }

    public static void stop(Player p) {
        PLAYING.remove(p.getUniqueId());
        VeloBridge.stopCutscene(p);
    }

    public static void record(Player p, String id) {
        RECORDING.put(p.getUniqueId(), new Recording(id, new ArrayList<>()));
    }

    /** Adds where the player stands and looks; the number of points, or -1 when not recording. */
    public static int point(Player p) {
        Recording r = RECORDING.get(p.getUniqueId());
        if (r == null) return -1;
        r.points().add(p.getLocation());
        return r.points().size();
    }

    /** Writes cutscenes.&lt;id&gt; into the config; null with fewer than 2 points. */
    public static String save(Player p, FileConfiguration config) {
        Recording r = RECORDING.get(p.getUniqueId());
        if (r == null || r.points().size() < 2) return null;
        List<List<Double>> points = new ArrayList<>();
        for (Location l : r.points())
            points.add(List.of(l.getX(), l.getY(), l.getZ(), (double) l.getYaw(), (double) l.getPitch()));
        String base = "cutscenes." + r.id();
        config.set(base + ".world", r.points().get(0).getWorld().getName());
        config.set(base + ".points", points);
        config.set(base + ".seconds", 10.0);
        config.set(base + ".letterbox", true);
        config.set(base + ".title", "");
        config.set(base + ".subtitle", "");
        config.set(base + ".end", "");
        RECORDING.remove(p.getUniqueId());
        return r.id();
    }

    /** id -> number of points. */
    public static Map<String, Integer> list(ConfigurationSection cutscenes) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (cutscenes == null) return out;
        for (String id : cutscenes.getKeys(false)) {
            List<?> points = cutscenes.getList(id + ".points");
            out.put(id, points == null ? 0 : points.size());
        }
        return out;
    }

    public static void forget(UUID uuid) {
        RECORDING.remove(uuid);
        PLAYING.remove(uuid);
    }

    private static double num(List<?> l, int i) {
        return i < l.size() && l.get(i) instanceof Number n ? n.doubleValue() : 0;
    }
}
