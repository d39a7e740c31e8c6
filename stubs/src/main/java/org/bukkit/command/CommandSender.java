// Stand-in of the Bukkit API (org.bukkit.command.CommandSender): whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
