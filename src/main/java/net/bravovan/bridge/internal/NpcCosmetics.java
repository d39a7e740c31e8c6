/*
 * Collects NPCs from two optional NPC plugins through reflection and sends per-NPC cosmetic
 * settings to registered bridge clients. npcs builds a name-or-id lookup. tick matches each
 * configuration key against that lookup, or passes uuid-shaped keys through as raw uuids, then
 * builds one npc_cosmetics message and broadcasts it only when its JSON text differs from the last
 * broadcast. tick also stores the message in current, which send replays to a single player, so
 * send has nothing to deliver until tick has built a non-empty list.
 */
package net.bravovan.bridge.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Reads NPCs from FancyNpcs and Citizens and turns the configured cosmetics
 * for them into the `npc_cosmetics` payload sent to Velo clients.
 */
public final class NpcCosmetics {

    private NpcCosmetics() {}

    /** A resolved NPC: an entity id, plus the entity uuid where the platform gives one. */
    record Found(int entityId, String uuid) {}

    /** name-or-id -> NPC, gathered from every NPC plugin present. */
    public static Map<String, Found> npcs() {
        // Insertion order is kept, and names() follows it; fancy runs first and both sources use
        // putIfAbsent, so its entries win over same-named entries from citizens.
        Map<String, Found> out = new LinkedHashMap<>();
        fancy(out);
        citizens(out);
        return out;
    }

    private static void fancy(Map<String, Found> out) {
        // When the plugin is not loaded, its classes are never looked up.
        if (Bukkit.getPluginManager().getPlugin("FancyNpcs") == null) return;
        try {
            // The plugin's API is reached only by name, so any missing class or changed method
            // lands in the catch below and this source simply contributes no NPCs.
            Class<?> api = Class.forName("de.oliver.fancynpcs.api.FancyNpcsPlugin");
            Object plugin = api.getMethod("get").invoke(null);
            Object manager = plugin.getClass().getMethod("getNpcManager").invoke(plugin);
            Iterable<?> all = (Iterable<?>) manager.getClass().getMethod("getAllNpcs").invoke(manager);
            for (Object npc : all) {
                Object data = call(npc, "getData");
                // NPCs without data are skipped, and only an Integer entity id is accepted below;
                // this source supplies no uuid.
                String name = data == null ? null : String.valueOf(call(data, "getName"));
                Object id = call(npc, "getEntityId");
                if (name != null && id instanceof Integer i) out.putIfAbsent(name, new Found(i, null));
            }
        } catch (Throwable ignored) { /* api changed, skip */ }
    }

    private static void citizens(Map<String, Found> out) {
        if (Bukkit.getPluginManager().getPlugin("Citizens") == null) return;
        try {
            Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Iterable<?> registry = (Iterable<?>) api.getMethod("getNPCRegistry").invoke(null);
            for (Object npc : registry) {
                // Only spawned NPCs have an entity, and so an entity id to target.
                if (!Boolean.TRUE.equals(call(npc, "isSpawned"))) continue;
                String name = String.valueOf(call(npc, "getName"));
                Object entity = call(npc, "getEntity");
                if (entity instanceof Entity e) {
                    // Each NPC is stored twice, under its name and under its numeric id as text,
                    // both pointing at the same entity; names() later filters out the numeric
                    // keys.
                    out.putIfAbsent(name, new Found(e.getEntityId(), e.getUniqueId().toString()));
                    out.putIfAbsent(String.valueOf(call(npc, "getId")), new Found(e.getEntityId(), e.getUniqueId().toString()));
                }
            }
        } catch (Throwable ignored) { /* api changed, skip */ }
    }

    /**
     * Invokes a public no-argument method by name; any failure, including an exception thrown by
     * the method itself, becomes null, which callers treat as unavailable.
     */
    private static Object call(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** NPC names for the panel (numeric ids omitted). */
    public static JsonArray names() {
        JsonArray a = new JsonArray();
        try {
            // Drops the all-digit keys (numeric NPC ids) and sends at most 300 names; any failure
            // leaves whatever was added so far.
            npcs().keySet().stream()
                    .filter(n -> !n.matches("\\d+"))
                    .limit(300)
                    .forEach(a::add);
        } catch (Throwable ignored) {
        }
        return a;
    }

    /**
     * JSON text of the last broadcast; no message serialises to this initial value, so the first
     * tick always broadcasts.
     */
    private static String lastSent = "";
    /**
     * Latest payload built by tick and replayed by send; until the first tick it has no npcs
     * array, so send sends nothing.
     */
    private static JsonObject current = Protocol.message("npc_cosmetics");

    /** Builds the payload and pushes it to every Velo client when it changes. */
    public static void tick(ConfigurationSection cfg) {
        JsonObject m = Protocol.message("npc_cosmetics");
        JsonArray list = new JsonArray();
        // A missing or empty section still produces a message with an empty npcs array, so
        // removing every entry reaches clients as a changed payload.
        if (cfg != null && !cfg.getKeys(false).isEmpty()) {
            Map<String, Found> found = npcs();
            for (String key : cfg.getKeys(false)) {
                ConfigurationSection c = cfg.getConfigurationSection(key);
                if (c == null) continue;
                JsonObject o = new JsonObject();
                // A config key must equal a lookup key exactly: an NPC name, or a numeric id as
                // text for NPCs that have one.
                Found f = found.get(key);
                if (f != null) {
                    o.addProperty("entity", f.entityId());
                    if (f.uuid() != null) o.addProperty("uuid", f.uuid());
                } else if (key.matches("[0-9a-fA-F-]{32,36}")) {
                    o.addProperty("uuid", key); // raw uuid, not a found npc
                } else {
                    continue; // no matching NPC on this server
                }
                // Only these five fields are copied; blank or missing ones are left out, and
                // values longer than 400 characters are cut to 400.
                for (String k : List.of("cape", "wings", "aura", "wear", "pet")) {
                    String v = c.getString(k, "");
                    if (!v.isBlank()) o.addProperty(k, v.length() > 400 ? v.substring(0, 400) : v);
                }
                list.add(o);
                // Stops after 200 entries, so any keys later in the section are dropped.
                if (list.size() >= 200) break;
            }
        }
        m.add("npcs", list);
        // The comparison is on text, and the list follows config key order, so reordering the
        // section alone counts as a change.
        String json = m.toString();
        // current is replaced even when nothing changed, so send always serves the latest build.
        current = m;
        if (json.equals(lastSent)) return;
        lastSent = json;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players outside the registry are skipped here, and Protocol.send checks the same
            // registry again.
            if (Players.isVelo(p.getUniqueId())) Protocol.send(p, m);
        }
    }

    /** Sends the current payload to one player, if it lists any NPCs. */
    public static void send(Player p) {
        // A single player gets nothing for an empty list, while the broadcast in tick does send
        // the empty list.
        if (current.has("npcs") && current.getAsJsonArray("npcs").size() > 0) {
            Protocol.send(p, current);
        }
    }
}
