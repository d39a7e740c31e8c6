package net.bravovan.bridge.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The JSON bridge wire protocol: each message is a UTF-8 JSON object whose
 * {@code t} field names its type.
 */
public final class Protocol {

    private Protocol() {}

    /** Namespaced plugin message channel. */
    public static final String CHANNEL = "velo:bridge";

    /** Protocol version. */
    public static final int VERSION = 1;

    private static final Gson GSON = new Gson();

    /**
     * Set by init(), which must run before the first send() delivers anything.
     */
    private static Plugin plugin;

    /** Wires the plugin context used to deliver packets. */
    public static void init(Plugin owner) {
        plugin = owner;
    }

    /** A fresh outbound message object with {@code t} set. */
    public static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    /** Sends a message to one player. No-op for non-Velo players. */
    public static void send(Player player, JsonObject message) {
        if (!Players.isVelo(player.getUniqueId())) return;
        // The message is serialized before scheduling, so later changes to the same JsonObject
        // don't affect what is delivered.
        byte[] bytes = GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
        Tasks.forPlayer(player, () -> {
            // The player may have left before the scheduled task runs.
            if (player.isOnline()) player.sendPluginMessage(plugin, CHANNEL, bytes);
        });
    }

    /** Decodes an inbound message, or null if it is malformed. */
    public static JsonObject parse(byte[] bytes) {
        try {
            // Invalid UTF-8 is replaced rather than rejected. JSON that isn't an object throws a
            // RuntimeException here, so it also yields null.
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
