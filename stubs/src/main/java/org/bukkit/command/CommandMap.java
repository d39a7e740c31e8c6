// Stand-in of the Bukkit API (org.bukkit.command.CommandMap): the server's command registry.
package org.bukkit.command;

public interface CommandMap {
    /** Registers the command under its name, its aliases and fallbackPrefix:name. */
    boolean register(String fallbackPrefix, Command command);
}
