package net.bravovan.bridge.internal;

import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs the actions of config menus and cutscene ends. An action is {@code kind:argument}:
 * menu:&lt;id&gt;, close, cutscene:&lt;id&gt;, music:&lt;sound|volume|loop&gt;, transfer:&lt;target&gt;,
 * command:&lt;line&gt; (as the player) or console:&lt;line&gt;. The plugin sets the fields in onEnable.
 */
public final class Actions {

    private Actions() {}

    public static BiConsumer<Player, String> openMenu;
    public static Consumer<Player> closeMenu;
    public static BiConsumer<Player, String> playCutscene;
    public static BiConsumer<Player, String> music;
    public static BiConsumer<Player, String> transfer;
    /** menus.allow-console-actions: console actions run only while this is true. */
    public static BooleanSupplier consoleAllowed;
    public static Supplier<String> serverName;

    /**
     * {field} in the argument becomes that menu field's value, %player% the player's name and
     * %server% the server name. An unknown kind does nothing.
     */
    public static void run(Player p, String action, Map<String, String> values) {
        String[] kindArg = action.strip().split(":", 2);
        String arg = kindArg.length > 1 ? kindArg[1].strip() : "";
        for (Map.Entry<String, String> v : values.entrySet()) arg = arg.replace("{" + v.getKey() + "}", v.getValue());
        arg = arg.replace("%player%", p.getName()).replace("%server%", serverName.get());
        switch (kindArg[0].strip().toLowerCase(Locale.ROOT)) {
            case "menu" -> openMenu.accept(p, arg);
            case "close" -> closeMenu.accept(p);
            case "cutscene" -> playCutscene.accept(p, arg);
            case "music" -> music.accept(p, arg);
            case "transfer" -> transfer.accept(p, arg);
            case "command" -> p.performCommand(arg.replaceFirst("^/", ""));
            case "console" -> {
                if (consoleAllowed.getAsBoolean()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), arg.replaceFirst("^/", ""));
            }
            default -> { }
        }
    }
}
