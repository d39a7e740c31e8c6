// Stand-in server (stubs/): a player, played from the console. Everything the player receives (plugin messages,
// chat, titles, clickable links, transfers) is printed with the player's name and kept in received().
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final boolean playedBefore;
    private final List<String> received = new ArrayList<>();
    volatile boolean online = true;
    volatile boolean op;

    StandinPlayer(StandinServer server, String name, Location spawn, boolean playedBefore) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), spawn);
        this.name = name;
        this.playedBefore = playedBefore;
    }

    /** Prints a line the player received and keeps it. */
    void receive(String line) {
        synchronized (received) { received.add(line); }
        server.out("[" + name + "] " + line);
    }

    /** What the player has received so far, oldest first. */
    public List<String> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    void teleport(Location to) { location = to; }

    @Override boolean valid() { return online; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean hasPermission(String permission) {
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public void sendMessage(String message) { receive("chat: " + ChatColor.stripColor(message)); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title: " + title + " | " + subtitle);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoing(channel))
            throw new IllegalArgumentException(source.getName() + " sent on unregistered channel " + channel);
        receive(channel + " " + new String(message, StandardCharsets.UTF_8));
    }

    @Override
    public void transfer(String host, int port) { receive("transfer: " + host + ":" + port); }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                for (BaseComponent c : components)
                    receive("chat: " + c.toPlainText()
                            + (c.getClickEvent() == null ? "" : " <" + c.getClickEvent().getValue() + ">"));
            }
        };
    }
}
