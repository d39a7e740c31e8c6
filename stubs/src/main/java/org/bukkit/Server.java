// Stand-in of the Bukkit API (org.bukkit.Server), implemented by standin.StandinServer; only the members that
// VeloBridge calls, directly or through Bukkit.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getMinecraftVersion();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    World getWorld(String name);
    PluginManager getPluginManager();
    Messenger getMessenger();
    BukkitScheduler getScheduler();
    /**
     * These two come from the Paper API; Spigot's Server has neither, so Tasks calls them only on
     * Folia.
     */
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    boolean isPrimaryThread();
    Logger getLogger();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
}
