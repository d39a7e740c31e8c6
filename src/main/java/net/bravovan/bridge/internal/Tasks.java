package net.bravovan.bridge.internal;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs work in the right context: the Bukkit scheduler on Spigot/Paper, and on Folia the
 * global-region, entity and async schedulers.
 */
public final class Tasks {

    private Tasks() {}

    private static Plugin plugin;
    private static boolean folia;

    /** Must run before any other method here. */
    public static void init(Plugin owner) {
        plugin = owner;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }
    }

    public static boolean folia() {
        return folia;
    }

    /** Server-wide work, on the next tick (the global region on Folia). */
    public static void global(Runnable r) {
        if (folia) Bukkit.getGlobalRegionScheduler().execute(plugin, r);
        else Bukkit.getScheduler().runTask(plugin, r);
    }

    /** A timer; delay and period are in ticks. Folia needs both to be at least 1. */
    public static void globalRepeating(Runnable r, long delay, long period) {
        if (folia) Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> r.run(), Math.max(1, delay), Math.max(1, period));
        else Bukkit.getScheduler().runTaskTimer(plugin, r, delay, period);
    }

    /** Work off the tick threads. */
    public static void async(Runnable r) {
        if (folia) Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
    }

    /** Work on the player, in the player's own region on Folia (dropped there once the player is gone). */
    public static void forPlayer(Player p, Runnable r) {
        if (folia) p.getScheduler().run(plugin, t -> r.run(), null);
        else Bukkit.getScheduler().runTask(plugin, r);
    }

    public static void forPlayerLater(Player p, Runnable r, long ticks) {
        if (folia) p.getScheduler().runDelayed(plugin, t -> r.run(), null, Math.max(1, ticks));
        else Bukkit.getScheduler().runTaskLater(plugin, r, ticks);
    }
}
