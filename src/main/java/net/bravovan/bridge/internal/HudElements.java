/*
 * Builds one hud_set message per configured card for each Velo player on every call of tick,
 * compares its JSON text with what that player was last sent, and sends only when it differs. SENT
 * is the state shared by all methods: tick reads and updates it, resendAll blanks its values so
 * the next tick sends everything again, and forget drops one player's cache. A card that no longer
 * appears in the section is removed from the client once, with hud_remove.
 */
package net.bravovan.bridge.internal;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * HUD cards from the hud section of config.yml (type text, bar, timer or image, with the fields
 * of VeloBridge's hud methods), sent to each Velo player only when their content changes.
 */
public final class HudElements {

    private HudElements() {}

    /** Per player: card id -> the hud_set last sent. */
    private static final Map<UUID, Map<String, String>> SENT = new ConcurrentHashMap<>();

    /**
     * A null section counts as no cards, so every card a player was sent gets a hud_remove on this
     * call.
     */
    public static void tick(ConfigurationSection hud, Supplier<String> serverName) {
        Set<String> ids = hud == null ? Set.of() : hud.getKeys(false);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!Players.isVelo(p.getUniqueId())) continue;
            Map<String, String> sent = SENT.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
            for (String id : ids) {
                // A key whose value is not a section is skipped here but still counts as present
                // in the removal loop, so it is neither sent nor removed.
                ConfigurationSection c = hud.getConfigurationSection(id);
                if (c == null) continue;
                // The card is rebuilt on every call because placeholders such as %online% can
                // change; when a second player joins, "1 of 20" becomes "2 of 20", the strings
                // differ and one new hud_set goes out.
                JsonObject m = card(id, c, p, serverName.get());
                if (m.toString().equals(sent.get(id))) continue;
                sent.put(id, m.toString());
                Protocol.send(p, m);
            }
            // Cards that left the section are removed from the client.
            for (String id : new HashSet<>(sent.keySet())) {
                if (ids.contains(id)) continue;
                sent.remove(id);
                JsonObject m = Protocol.message("hud_remove");
                m.addProperty("id", id);
                Protocol.send(p, m);
            }
        }
    }

    /** The next tick sends every card again. */
    public static void resendAll() {
        // Blanks each value instead of clearing the map. The ids stay, so a card later dropped
        // from config still gets its hud_remove, and "" never equals a JSON string, so the next
        // tick resends it.
        SENT.values().forEach(sent -> sent.replaceAll((id, json) -> ""));
    }

    public static void forget(UUID uuid) {
        SENT.remove(uuid);
    }

    /**
     * Type defaults to text; an unknown type is sent with its own name and takes the default
     * branch's text field.
     */
    private static JsonObject card(String id, ConfigurationSection c, Player p, String serverName) {
        String type = c.getString("type", "text");
        JsonObject m = Protocol.message("hud_set");
        m.addProperty("id", id);
        m.addProperty("type", type);
        // Image cards always get an empty title and never a color.
        m.addProperty("title", type.equals("image") ? "" : fill(c.getString("title", ""), p, serverName));
        if (c.contains("color") && !type.equals("image")) m.addProperty("color", c.getString("color"));
        switch (type) {
            case "bar" -> {
                // Clamped to 0..1, so 1.5 is sent as 1.0 and -0.2 as 0.0.
                m.addProperty("value", Math.max(0, Math.min(1, c.getDouble("value", 0))));
                m.addProperty("text", fill(c.getString("text", ""), p, serverName));
            }
            case "timer" -> m.addProperty("endsAt", c.getLong("endsAt", 0));
            case "image" -> {
                m.addProperty("url", c.getString("url", ""));
                // Width and height default to 64 and are clamped to 4..256, so 300 is sent as 256
                // and 2 as 4.
                m.addProperty("w", Math.max(4, Math.min(256, c.getInt("width", 64))));
                m.addProperty("h", Math.max(4, Math.min(256, c.getInt("height", 64))));
            }
            default -> m.addProperty("text", fill(c.getString("text", ""), p, serverName));
        }
        return m;
    }

    /**
     * %online% counts every online player, Velo or not, as the HUD test shows when a player joins
     * without hello.
     */
    private static String fill(String text, Player p, String serverName) {
        return text.replace("%server%", serverName)
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%player%", p.getName())
                .replace("%world%", p.getWorld().getName());
    }
}
