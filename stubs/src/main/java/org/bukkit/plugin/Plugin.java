// Stand-in of the Bukkit API (org.bukkit.plugin.Plugin): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
