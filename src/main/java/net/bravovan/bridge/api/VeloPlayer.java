package net.bravovan.bridge.api;

import java.util.Set;
import java.util.UUID;

/**
 * A snapshot of one Velo player's server-relevant state. Fetch a fresh one through
 * {@link VeloBridge#info} when you need current data.
 */
public record VeloPlayer(
        UUID uuid,
        String name,
        String veloVersion,
        String minecraftVersion,
        Set<String> activeModules,
        long joinedAt
) {
    /**
     * This is an exact, case-sensitive match against the modules in this snapshot.
     */
    public boolean hasModule(String moduleId) {
        return activeModules.contains(moduleId);
    }
}
