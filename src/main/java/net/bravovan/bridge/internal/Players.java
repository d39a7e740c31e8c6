/*
 * Holds the online players that use the bridge client in a concurrent map keyed by uuid; put
 * replaces any entry with the same uuid, and all returns a live view of the values rather than a
 * copy.
 */
package net.bravovan.bridge.internal;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bravovan.bridge.api.VeloPlayer;

/** Registry of online players running Velo. */
public final class Players {
    private Players() {}

    private static final Map<UUID, VeloPlayer> ONLINE = new ConcurrentHashMap<>();

    /**
     * Protocol.send checks this before every outbound message.
     */
    public static boolean isVelo(UUID uuid) {
        return ONLINE.containsKey(uuid);
    }

    public static VeloPlayer get(UUID uuid) {
        return ONLINE.get(uuid);
    }

    public static void put(VeloPlayer player) {
        ONLINE.put(player.uuid(), player);
    }

    public static void remove(UUID uuid) {
        ONLINE.remove(uuid);
    }

    public static Collection<VeloPlayer> all() {
        return ONLINE.values();
    }
}
