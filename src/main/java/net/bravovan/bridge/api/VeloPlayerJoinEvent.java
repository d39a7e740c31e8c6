/*
 * Event carrying a player and the VeloPlayer snapshot taken when they are identified as a Velo
 * Client user; listeners register through the static handler list.
 */
package net.bravovan.bridge.api;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player is identified as a Velo Client user.
 */
public final class VeloPlayerJoinEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final VeloPlayer velo;

    public VeloPlayerJoinEvent(Player player, VeloPlayer velo) {
        // The thread check sets the async flag, so the event may be built and called from any
        // thread.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.velo = velo;
    }

    public Player getPlayer() {
        return player;
    }

    public VeloPlayer getVelo() {
        return velo;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
