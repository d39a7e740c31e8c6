/*
 * Tests sound zones, made by command or set in config, that send music and music_stop to a client
 * as it moves. World music fills in outside all zones, and a manual music command takes over until
 * it is stopped. Each teleport is followed by 12 ticks before the last music message is read.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** /vb zone, /vb music, sound zones and world music. */
class SoundZonesTest {

    @Test
    void zoneMadeByCommandPlaysInsideAndStopsOutside() throws Exception {
        try (Harness h = new Harness(null)) {
            StandinPlayer alex = h.velo("Alex");
            h.tick(40);
            h.run("op Alex");
            // This first create comes before any corner is set, so it only gets the usage line.
            h.run("as Alex vb zone create cave ambient.cave");
            h.run("as Alex vb zone pos1");
            // Teleports to 10.7, 70, -3.2, which pos2 floors to block 10 70 -4. pos1 was taken at
            // the start spot, and the config saves it as 0 64 0.
            h.run("tp Alex 10.7 70 -3.2");
            h.run("as Alex vb zone pos2");
            h.run("as Alex vb zone create cave ambient.cave 0.5");
            assertTrue(Harness.chat(alex).containsAll(java.util.List.of(
                    "Set /vb zone pos1 and pos2 first, then /vb zone create <id> <sound> [volume]",
                    "pos2 set to 10 70 -4", "Sound zone cave created.")));
            assertTrue(h.file("config.yml").contains("cave:\n    world: world\n    from:\n    - 0.0\n    - 64.0\n    - 0.0\n"));
            h.tick(12);
            // The volume of 0.5 given to create is sent, and zone music loops.
            assertEquals("{\"t\":\"music\",\"sound\":\"ambient.cave\",\"volume\":0.5,\"loop\":true}", h.last(alex, "music").toString());
            h.tick(20);
            // No music message is sent again while Alex stays inside.
            assertEquals(1, h.msgs(alex, "music").size());
            h.run("tp Alex 50 64 50");
            h.tick(12);
            assertEquals(1, h.msgs(alex, "music_stop").size());
        }
    }

    @Test
    void higherPriorityWinsWorldMusicFillsInAndManualMusicOverrides() throws Exception {
        try (Harness h = new Harness("""
                sound-zones:
                  low: {from: [0, 0, 0], to: [20, 100, 20], sound: low.song, priority: 0}
                  high: {from: [5, 0, 5], to: [10, 100, 10], sound: high.song, volume: 2, priority: 5}
                world-music: {world: world.song}
                """)) {
            StandinPlayer alex = h.velo("Alex");
            h.tick(40);
            h.run("tp Alex 6 64 6");
            h.tick(12);
            // Alex is inside both zones. high has the higher priority and wins, and its configured
            // volume of 2 arrives as 1.0.
            assertEquals("high.song 1.0", h.last(alex, "music").get("sound").getAsString() + " " + h.last(alex, "music").get("volume"));
            h.run("tp Alex 15 64 15");
            h.tick(12);
            // Only low covers 15,15. It sets no volume and is sent at 0.8.
            assertEquals("low.song 0.8", h.last(alex, "music").get("sound").getAsString() + " " + h.last(alex, "music").get("volume"));
            h.run("tp Alex 50 64 50");
            h.tick(12);
            // Outside both zones the world music plays, at 0.7.
            assertEquals("world.song 0.7", h.last(alex, "music").get("sound").getAsString() + " " + h.last(alex, "music").get("volume"));
            h.run("vb music Alex custom.song 0.3");
            h.run("tp Alex 6 64 6");
            h.tick(12);
            // The manual song stays on even after Alex walks back into high.
            assertEquals("custom.song 0.3", h.last(alex, "music").get("sound").getAsString() + " " + h.last(alex, "music").get("volume"));
            h.run("vb music stop Alex");
            // Stopping sends one music_stop, and the next check brings the zone music back.
            assertEquals(1, h.msgs(alex, "music_stop").size());
            h.tick(12);
            assertEquals("high.song", h.last(alex, "music").get("sound").getAsString());
        }
    }
}
