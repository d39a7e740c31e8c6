/*
 * Runs each effect command once and compares the exact JSON sent with the tail of one player's
 * messages, which pins down the defaults and clamping the commands apply. The second test checks
 * how transfer turns an alias, a bare host or a bad port into a target for a player who never said
 * hello, and what a missing target prints.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Client effects with their clamped values, and transfer. */
class EffectsTest {

    @Test
    void eachEffectCommandSendsItsMessage() throws Exception {
        try (Harness h = new Harness(null)) {
            StandinPlayer alex = h.velo("Alex");
            StandinPlayer bob = h.velo("Bob");
            h.run("op Alex");
            h.run("tp Alex 1 64 2");
            // Ghost is not online and the sender is left out, so the teammates list holds only the
            // second player; waypointat with * also reaches that player.
            for (String line : new String[]{"vb toast Alex Hi | a | b", "vb countdown Alex 99999 Go now",
                    "vb shake Alex 5", "vb tint Alex #ff0000 2", "vb vignette Alex #00ff00 700",
                    "vb progress Alex 1.5 Loading", "as Alex vb waypoint Alex Base", "vb waypointat * 5 6 7 Mine",
                    "vb team #ffffff 10 Alex Bob Ghost", "vb clear Alex"})
                h.run(line);
            // Clamps traced from the inputs: countdown 99999 becomes 3600 seconds, shake 5 becomes
            // intensity 1.0, vignette 700 becomes 600000 millis, progress 1.5 becomes 1.0. The
            // toast title splits at the first " | " only, and the toast and tint take their
            // default seconds and strength.
            String[] expected = {
                "{\"t\":\"toast\",\"title\":\"Hi\",\"text\":\"a | b\",\"seconds\":8}",
                "{\"t\":\"countdown\",\"label\":\"Go now\",\"seconds\":3600}",
                "{\"t\":\"shake\",\"intensity\":1.0,\"millis\":800}",
                "{\"t\":\"tint\",\"color\":\"#ff0000\",\"strength\":0.35,\"millis\":2000}",
                "{\"t\":\"vignette\",\"color\":\"#00ff00\",\"strength\":0.7,\"millis\":600000}",
                "{\"t\":\"progress\",\"id\":\"cmd\",\"label\":\"Loading\",\"value\":1.0}",
                "{\"t\":\"waypoint\",\"id\":\"cmd-base\",\"x\":1.0,\"y\":64.0,\"z\":2.0,\"world\":\"world\",\"label\":\"Base\",\"color\":\"#5aa9ff\",\"seconds\":0}",
                "{\"t\":\"waypoint\",\"id\":\"cmd-mine\",\"x\":5.0,\"y\":6.0,\"z\":7.0,\"world\":\"world\",\"label\":\"Mine\",\"color\":\"#f4b82e\",\"seconds\":0}",
                "{\"t\":\"teammates\",\"list\":[{\"uuid\":\"" + bob.getUniqueId() + "\",\"name\":\"Bob\"}],\"color\":\"#ffffff\",\"seconds\":10}",
                "{\"t\":\"effects_clear\"}", "{\"t\":\"waypoints_clear\"}",
                "{\"t\":\"teammates\",\"list\":[],\"color\":\"#ffffff\",\"seconds\":0}"};
            List<String> got = Harness.msgs(alex, null).stream().map(Object::toString).toList();
            // Only the tail is compared, since hello and earlier messages precede these.
            assertEquals(List.of(expected), got.subList(got.size() - expected.length, got.size()));
            assertEquals("Mine", Harness.last(bob, "waypoint").get("label").getAsString());
        }
    }

    @Test
    void transferTakesAnAliasOrHostAndPort() throws Exception {
        try (Harness h = new Harness("transfer-targets: {lobby: 'play.host:25566'}\n")) {
            StandinPlayer steve = h.server.join("Steve");
            h.run("vb transfer Steve lobby");
            h.run("vb transfer Steve other.host");
            h.run("vb transfer Steve third.host:abc");
            h.run("vb transfer Steve");
            // The alias resolves through transfer-targets, a host without a port gets 25565, and
            // the non-numeric port also falls back to 25565; the bare command sends nothing and
            // prints usage.
            assertEquals(List.of("transfer: play.host:25566", "transfer: other.host:25565", "transfer: third.host:25565"),
                    steve.received());
            assertEquals("/vayxobridge transfer <player> <target|host[:port]>", h.console());
        }
    }
}
