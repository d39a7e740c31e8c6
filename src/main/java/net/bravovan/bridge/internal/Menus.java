package net.bravovan.bridge.internal;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.bravovan.bridge.api.VeloMenu;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The menu each player has open, its clicks and its close, and menus built from config.yml. */
public final class Menus {

    private Menus() {}

    /** One open menu per player; opening another replaces it. */
    private static final Map<UUID, VeloMenu> OPEN = new ConcurrentHashMap<>();

    public static void open(Player p, VeloMenu menu) {
        OPEN.put(p.getUniqueId(), menu);
        Protocol.send(p, menu.json());
    }

    public static void close(Player p) {
        OPEN.remove(p.getUniqueId());
        Protocol.send(p, Protocol.message("menu_close"));
    }

    /** menu_action: runs the handler of the clicked item, if that menu is open and the item has one. */
    public static void action(Player p, JsonObject m) {
        VeloMenu menu = OPEN.get(p.getUniqueId());
        if (menu == null || !menu.id().equals(str(m, "menu"))) return;
        Consumer<VeloMenu.Click> handler = menu.handlers().get(str(m, "id"));
        if (handler == null) return;
        Map<String, String> values = new HashMap<>();
        if (m.has("values") && m.get("values").isJsonObject())
            m.getAsJsonObject("values").entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()) values.put(e.getKey(), e.getValue().getAsString());
            });
        handler.accept(new VeloMenu.Click(p, str(m, "id"), values));
    }

    /** menu_closed: the player closed the menu; its close handler runs and it is dropped. */
    public static void closed(Player p, JsonObject m) {
        VeloMenu menu = OPEN.get(p.getUniqueId());
        if (menu == null || !menu.id().equals(str(m, "menu"))) return;
        OPEN.remove(p.getUniqueId());
        if (menu.closeHandler() != null) menu.closeHandler().accept(p);
    }

    public static void forget(UUID uuid) {
        OPEN.remove(uuid);
    }

    /**
     * Builds menus.list.&lt;id&gt;: title, subtitle, color, width and a list of items, each with a
     * type and the fields of VeloMenu's method of that type. A button or entry with an action runs
     * it through Actions when clicked.
     */
    public static VeloMenu fromConfig(String id, ConfigurationSection s, Player p, String serverName) {
        VeloMenu menu = VeloMenu.create(id, fill(s.getString("title", id), p, serverName));
        if (s.contains("subtitle")) menu.subtitle(fill(s.getString("subtitle"), p, serverName));
        if (s.contains("color")) menu.color(s.getString("color"));
        if (s.contains("width")) menu.width(s.getInt("width", 320));
        for (Map<?, ?> item : s.getMapList("items")) {
            String itemId = text(item, "id", null, p, serverName);
            String label = text(item, "label", "", p, serverName);
            Object action = item.get("action");
            Consumer<VeloMenu.Click> onClick = action == null ? null
                    : click -> Actions.run(click.player(), String.valueOf(action), click.values());
            switch (text(item, "type", "text", p, serverName)) {
                case "text" -> menu.text(text(item, "text", "", p, serverName));
                case "divider" -> menu.divider();
                case "button" -> menu.button(itemId, label, text(item, "icon", null, p, serverName),
                        text(item, "style", null, p, serverName), onClick);
                case "entry" -> menu.entry(itemId, label, text(item, "detail", null, p, serverName),
                        text(item, "icon", null, p, serverName), onClick);
                case "input" -> menu.input(itemId, label, text(item, "placeholder", null, p, serverName));
                case "toggle" -> menu.toggle(itemId, label, Boolean.TRUE.equals(item.get("value")));
                case "slider" -> menu.slider(itemId, label, num(item, "min", 0), num(item, "max", 1),
                        num(item, "step", 1), num(item, "value", num(item, "min", 0)));
                default -> { }
            }
        }
        return menu;
    }

    private static String text(Map<?, ?> item, String key, String fallback, Player p, String serverName) {
        Object v = item.get(key);
        return v == null ? fallback : fill(String.valueOf(v), p, serverName);
    }

    private static String fill(String text, Player p, String serverName) {
        return text.replace("%player%", p.getName()).replace("%server%", serverName);
    }

    private static double num(Map<?, ?> item, String key, double fallback) {
        return item.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && m.get(key).isJsonPrimitive() ? m.get(key).getAsString() : "";
    }
}
