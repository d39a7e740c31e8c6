/*
 * Exercises config menus and API menus end to end. A config menu opens by its own command, by
 * vayxomenu and by vb menu; its button actions fill {field} and %player% and run as the player,
 * and console actions run only once menus.allow-console-actions is true. An API menu's click and
 * close handlers run only for messages carrying its id, and nothing runs after it is closed.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.bridge.api.VeloBridge;
import net.bravovan.bridge.api.VeloMenu;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** menu_action and menu_closed, and menu commands, through Menus and Actions. */
class MenusTest {

    /**
     * An input feeds {gift} into the Buy action; the All button uses a console action; command:
     * /Shop makes "shop" open the menu.
     */
    static final String SHOP = """
            menus:
              list:
                shop:
                  title: '%player% at %server%'
                  command: /Shop
                  items:
                    - {type: input, id: gift, label: Gift}
                    - {type: button, id: buy, label: Buy, action: 'command:vb toast %player% Bought | {gift}'}
                    - {type: button, id: all, label: All, action: 'console:vb toast * Console'}
            """;

    @Test
    void configMenuOpensByItsCommandsAndItsButtonsRunTheirActions() throws Exception {
        // Starts without menus and reloads with SHOP, so the menu command must be registered by
        // the reload.
        try (Harness h = new Harness("menus: {}\n")) {
            StandinPlayer alex = h.velo("Alex");
            h.run("op Alex");
            Files.writeString(h.data.resolve("config.yml"), SHOP);
            h.run("vb reload");
            h.run("as Alex shop");
            assertEquals("Alex at Server", h.last(alex, "menu").get("title").getAsString());
            assertEquals("input", h.last(alex, "menu").getAsJsonArray("items").get(0).getAsJsonObject().get("type").getAsString());
            h.run("as Alex vayxomenu shop");
            h.run("vb menu shop Alex");
            // The custom command, vayxomenu and vb menu each send one menu message.
            assertEquals(3, h.msgs(alex, "menu").size());

            // Buy runs "vb toast Alex Bought | Cake" as the opped player, so the toast text is the
            // input's value.
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"shop\",\"id\":\"buy\",\"values\":{\"gift\":\"Cake\"}}");
            assertEquals("Cake", h.last(alex, "toast").get("text").getAsString());
            // Console actions are off by default, so the toast count stays at one.
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"shop\",\"id\":\"all\",\"values\":{}}");
            assertEquals(1, h.msgs(alex, "toast").size());
            // Set on the live config without reload, and the next click honours it.
            h.plugin.getConfig().set("menus.allow-console-actions", true);
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"shop\",\"id\":\"all\",\"values\":{}}");
            assertEquals("Console", h.last(alex, "toast").get("title").getAsString());
        }
    }

    @Test
    void apiMenuRunsItsClickAndCloseHandlersForItsOwnIdOnly() throws Exception {
        try (Harness h = new Harness(null)) {
            StandinPlayer alex = h.velo("Alex");
            List<String> seen = new ArrayList<>();
            // The click handler joins values x and y; the expected "click 1" shows the missing y
            // adds nothing.
            VeloBridge.openMenu(alex, VeloMenu.create("api", "API")
                    .button("b", "B", null, click -> seen.add("click " + click.value("x") + click.value("y")))
                    .onClose(p -> seen.add("closed " + p.getName())));
            h.tick(2);
            assertEquals("api", h.last(alex, "menu").get("id").getAsString());
            // A wrong menu id and an unknown item id are both ignored.
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"other\",\"id\":\"b\"}");
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"api\",\"id\":\"nothing\"}");
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"api\",\"id\":\"b\",\"values\":{\"x\":\"1\"}}");
            // Closing runs the close handler and drops the menu, so the later click is ignored.
            h.send(alex, "{\"t\":\"menu_closed\",\"menu\":\"api\"}");
            h.send(alex, "{\"t\":\"menu_action\",\"menu\":\"api\",\"id\":\"b\"}");
            assertEquals(List.of("click 1", "closed Alex"), seen);
            VeloBridge.closeMenu(alex);
            h.tick(2);
            assertEquals(1, h.msgs(alex, "menu_close").size());
            // An unknown menu id sends no toast.
            h.run("as Alex vayxomenu nope");
            assertNull(h.last(alex, "toast"));
        }
    }
}
