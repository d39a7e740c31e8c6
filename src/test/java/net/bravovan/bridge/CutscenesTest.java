/*
 * Drives the plugin through console lines and client messages, then checks chat, console output
 * and the velo:bridge messages each player received. The first test records a cutscene point by
 * point, saves it to config.yml, plays, lists and stops it. The second checks that the first-join
 * cutscene fills %server%, plays once per player, and that its end action runs once, and only for
 * a cutscene_done matching the playing id.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** /vb cutscene, cutscene_done, and the first-join cutscene of the hello. */
class CutscenesTest {

    @Test
    void recordedPointsAreSavedPlayedAndListed() throws Exception {
        try (Harness h = new Harness(null)) {
            StandinPlayer alex = h.velo("Alex");
            h.run("op Alex");
            // A point before record gets a hint, and a save with one point is refused, so only the
            // second save writes intro.
            h.run("as Alex vb cutscene point");
            h.run("as Alex vb cutscene record intro");
            // The teleport sets yaw 90 and pitch 10, stored as the last two numbers of the first
            // point; the later teleport gives no rotation, hence 0.0, 0.0 for the second.
            h.run("tp Alex 1 2 3 90 10");
            h.run("as Alex vb cutscene point");
            h.run("as Alex vb cutscene save");
            h.run("tp Alex 4 5 6");
            h.run("as Alex vb cutscene point");
            h.run("as Alex vb cutscene save");
            // Lines starting with "Recording" are filtered out so the first four remaining chat
            // lines are the replies to point and save.
            assertEquals(java.util.List.of("Start with /vb cutscene record <id>", "Point 1 added.",
                    "A cutscene needs at least 2 points.", "Point 2 added."),
                    Harness.chat(alex).stream().filter(l -> !l.startsWith("Recording")).toList().subList(0, 4));
            assertTrue(h.file("config.yml").contains("intro:"));
            h.run("vb cutscene play intro Alex");
            assertEquals("[[1.0,2.0,3.0,90.0,10.0],[4.0,5.0,6.0,0.0,0.0]]",
                    h.last(alex, "cutscene").get("points").toString());
            h.run("vb cutscene list");
            h.run("vb cutscene play nope Alex");
            h.run("vb cutscene stop Alex");
            assertTrue(h.console().contains("Cutscenes: {intro=2}"));
            assertTrue(h.console().contains("No cutscene nope"));
            // Stopping sends exactly one cutscene_stop; playing the unknown id only reports on the
            // console.
            assertEquals(1, h.msgs(alex, "cutscene_stop").size());
        }
    }

    @Test
    void firstJoinCutscenePlaysOnceAndItsEndActionRunsWhenDone() throws Exception {
        try (Harness h = new Harness("""
                on-first-join-cutscene: tour
                transfer-targets: {lobby: 'play.host:25566'}
                cutscenes:
                  tour: {points: [[0, 64, 0, 0, 0], [10, 64, 0, 0, 0]], title: 'Welcome to %server%', end: 'transfer:lobby'}
                """)) {
            StandinPlayer alex = h.velo("Alex");
            h.tick(40);
            assertEquals("Welcome to Server", h.last(alex, "cutscene").get("title").getAsString());
            // cutscene_done for another id is ignored; the first matching one runs transfer:lobby,
            // and the repeat finds nothing playing, so exactly one transfer appears.
            h.send(alex, "{\"t\":\"cutscene_done\",\"id\":\"other\"}");
            h.send(alex, "{\"t\":\"cutscene_done\",\"id\":\"tour\"}");
            h.send(alex, "{\"t\":\"cutscene_done\",\"id\":\"tour\"}");
            assertEquals(java.util.List.of("transfer: play.host:25566"),
                    alex.received().stream().filter(l -> l.startsWith("transfer")).toList());
            // Rejoining does not replay the first-join cutscene.
            h.run("quit Alex");
            alex = h.velo("Alex");
            h.tick(60);
            assertEquals(null, h.last(alex, "cutscene"));
            // Joined without hello, so playing the cutscene falls back to a title line with an
            // empty subtitle after the bar.
            StandinPlayer steve = h.server.join("Steve");
            h.run("vb cutscene play tour Steve");
            assertTrue(steve.received().contains("title: Welcome to Server | "));
        }
    }
}
