/*
 * Event carrying a Velo player plus their module sets before and after a change; the getters
 * return the stored sets as given, and one static handler list serves every instance.
 */
package net.bravovan.bridge.api;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a Velo player's active module set changes.
 */
public final class VeloModulesChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Set<String> before;
    private final Set<String> now;

    public VeloModulesChangeEvent(Player player, Set<String> before, Set<String> now) {
        // Async when built off the main thread, since Bukkit rejects async events called on the
        // main thread and sync ones elsewhere.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.before = before;
        this.now = now;
    }

    public Player getPlayer() {
        return player;
    }

    public Set<String> getBefore() {
        return before;
    }

    public Set<String> getActive() {
        return now;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
