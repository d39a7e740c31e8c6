// Stand-in of the Bukkit API (org.bukkit.event.Listener): a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
