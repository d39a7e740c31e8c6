/*
 * Checks one text card with all its placeholders, that unchanged content is never sent twice, that
 * a second player changes %online% and triggers one send, that a reload resends once, and that
 * removing the card from config sends a single hud_remove.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** HUD cards from config.yml, and their resend on reload. */
class HudTest {

    static final String CARD = "hud:\n  online: {type: text, title: '%server%', text: '%online% of %max% for %player% in %world%'}\n";

    @Test
    void cardIsSentWhenItsContentChangesAndRemovedWhenItLeavesTheConfig() throws Exception {
        try (Harness h = new Harness(CARD)) {
            StandinPlayer alex = h.velo("Alex");
            // Eighty ticks bring only one hud_set, so unchanged content is not resent.
            h.tick(80);
            assertEquals(1, h.msgs(alex, "hud_set").size());
            assertEquals("1 of 20 for Alex in world", h.last(alex, "hud_set").get("text").getAsString());
            assertEquals("Server", h.last(alex, "hud_set").get("title").getAsString());
            h.server.join("Steve");
            h.tick(20);
            assertEquals(2, h.msgs(alex, "hud_set").size());
            assertEquals("2 of 20 for Alex in world", h.last(alex, "hud_set").get("text").getAsString());
            // A reload with the same config still yields exactly one more hud_set.
            h.run("vb reload");
            h.tick(20);
            assertEquals(3, h.msgs(alex, "hud_set").size());
            Files.writeString(h.data.resolve("config.yml"), "hud: {}\n");
            h.run("vb reload");
            h.tick(20);
            assertEquals("online", h.last(alex, "hud_remove").get("id").getAsString());
            // Further ticks add no second hud_remove, since the id has left the player's cache.
            h.tick(40);
            assertEquals(1, h.msgs(alex, "hud_remove").size());
        }
    }
}
