package net.bravovan.bridge.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Builder for an interactive menu rendered by Velo Client. Construct one, chain item
 * calls, then {@link VeloBridge#openMenu} it.
 *
 * <pre>{@code
 * VeloBridge.openMenu(p, VeloMenu.create("shop", "Item Shop")
 *     .subtitle("Tap anything to buy")
 *     .color("#9d5bff")
 *     .button("diamond", "Diamond Sword", "diamond_sword", "primary", click ->
 *         VeloBridge.toast(click.player(), "Bought!", "Diamond Sword", 3))
 *     .slider("amount", "Quantity", 1, 64, 1, 1)
 *     .input("note", "Gift message", "optional")
 *     .divider()
 *     .button("close", "Cancel", "xmark", "danger", click -> {
 *         VeloBridge.closeMenu(click.player());
 *     }));
 * }</pre>
 */
public final class VeloMenu {

    /** What a click reports back: the acting player, the clicked element id, and the input values. */
    public record Click(Player player, String id, Map<String, String> values) {
        /**
         * Returns "" instead of null for a field the client did not report.
         */
        public String value(String field) {
            return values.getOrDefault(field, "");
        }
    }

    private final String id;
    private final JsonObject json;
    private final JsonArray items;
    /**
     * Click handlers are kept by element id in insertion order. Reusing an id replaces the earlier
     * handler, while both items stay in the JSON.
     */
    private final Map<String, Consumer<Click>> handlers = new LinkedHashMap<>();
    private Consumer<Player> onClose;

    private VeloMenu(String id, String title) {
        this.id = id;
        this.json = new JsonObject();
        json.addProperty("t", "menu");
        json.addProperty("id", id);
        json.addProperty("title", title);
        // The items array is attached to json once and appended to afterwards, so later builder
        // calls change the same object.
        this.items = new JsonArray();
        json.add("items", items);
    }

    public static VeloMenu create(String id, String title) {
        return new VeloMenu(id, title);
    }

    public VeloMenu subtitle(String text) {
        json.addProperty("subtitle", text);
        return this;
    }

    /** Accent colour of the menu. */
    public VeloMenu color(String hex) {
        json.addProperty("color", hex);
        return this;
    }

    /** Panel width in pixels (clamped 240–480). */
    public VeloMenu width(int px) {
        // Clamped so that 100 becomes 240 and 900 becomes 480.
        json.addProperty("width", Math.max(240, Math.min(480, px)));
        return this;
    }

    /** Body text. */
    public VeloMenu text(String text) {
        JsonObject o = item("text");
        o.addProperty("text", text);
        return this;
    }

    public VeloMenu divider() {
        item("divider");
        return this;
    }

    /** A button with an optional icon; {@code onClick} is registered under {@code buttonId}. */
    public VeloMenu button(String buttonId, String label, String icon, Consumer<Click> onClick) {
        // This overload sends no style key.
        return button(buttonId, label, icon, null, onClick);
    }

    public VeloMenu button(String buttonId, String label, String icon, String style, Consumer<Click> onClick) {
        JsonObject o = item("button");
        o.addProperty("id", buttonId);
        o.addProperty("label", label);
        if (icon != null) o.addProperty("icon", icon);
        if (style != null) o.addProperty("style", style);
        // The handler is stored even when it is null.
        handlers.put(buttonId, onClick);
        return this;
    }

    /** A selectable row (shop item, list entry) with an optional {@code detail} (e.g. a price). */
    public VeloMenu entry(String entryId, String label, String detail, String icon, Consumer<Click> onClick) {
        JsonObject o = item("entry");
        o.addProperty("id", entryId);
        o.addProperty("label", label);
        if (detail != null) o.addProperty("detail", detail);
        if (icon != null) o.addProperty("icon", icon);
        handlers.put(entryId, onClick);
        return this;
    }

    /** A text input field. */
    public VeloMenu input(String fieldId, String label, String placeholder) {
        JsonObject o = item("input");
        o.addProperty("id", fieldId);
        o.addProperty("label", label);
        if (placeholder != null) o.addProperty("placeholder", placeholder);
        return this;
    }

    public VeloMenu toggle(String fieldId, String label, boolean value) {
        JsonObject o = item("toggle");
        o.addProperty("id", fieldId);
        o.addProperty("label", label);
        o.addProperty("value", value);
        return this;
    }

    public VeloMenu slider(String fieldId, String label, double min, double max, double step, double value) {
        JsonObject o = item("slider");
        o.addProperty("id", fieldId);
        o.addProperty("label", label);
        o.addProperty("min", min);
        o.addProperty("max", max);
        o.addProperty("step", step);
        o.addProperty("value", value);
        return this;
    }

    public VeloMenu onClose(Consumer<Player> handler) {
        this.onClose = handler;
        return this;
    }

    /**
     * Items are appended, so they appear in the order the builder calls were made.
     */
    private JsonObject item(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        items.add(o);
        return o;
    }

    public String id() { return id; }
    /**
     * Returns the internal object rather than a copy, so changes through it alter this menu.
     */
    public JsonObject json() { return json; }
    public Map<String, Consumer<Click>> handlers() { return handlers; }
    public Consumer<Player> closeHandler() { return onClose; }
}
