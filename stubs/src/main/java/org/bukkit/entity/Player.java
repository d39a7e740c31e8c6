// Stand-in of the Paper API (org.bukkit.entity.Player), implemented by standin.StandinPlayer; only the members that
// VeloBridge calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity, CommandSender {
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean performCommand(String command);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    void transfer(String host, int port);
    Spigot spigot();

    /** Chat component messages. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException();
        }
    }
}
