// Stand-in of the Bukkit API (org.bukkit.plugin.messaging.Messenger), implemented by standin.StandinServer.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
