/*
 * Drives the bridge plugin through a Harness and checks three paths a client can start. The mod
 * list sent in a hello is written to a log file named for today's date and matched against the
 * forbid rules, and only operators are told of a match. A modules message replaces the active
 * modules and fires a change event, but only after a hello has been taken. A console ping sends
 * the configured transfer targets to the client, and the console prints the result whose nonce
 * matches.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.bridge.api.VeloBridge;
import net.bravovan.bridge.api.VeloModulesChangeEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Mod log and detection, module reports, and ping. */
class ModsTest {

    @Test
    void modListIsLoggedAndForbiddenModsAreToldToStaff() throws Exception {
        // The forbid list here is the cheat-clients preset plus one rule that matches XRay and is
        // reported by its label, X-Ray.
        try (Harness h = new Harness("""
                notify: {on-detection: true}
                mod-rules:
                  forbid-presets: [cheat-clients]
                  forbid: [{value: XRay, label: X-Ray}]
                """)) {
            // Steve joins and is made operator before Alex's hello, so he is the one the detection
            // notice goes to.
            StandinPlayer steve = h.server.join("Steve");
            StandinPlayer bob = h.server.join("Bob");
            h.run("op Steve");
            StandinPlayer alex = h.server.join("Alex");
            h.hello(alex, "\"mods\":[{\"id\":\"wurst\",\"name\":\"Wurst\"},{\"id\":\"wurstplus\"},"
                    + "{\"id\":\"Sodium\",\"name\":\"Sodium\",\"version\":\"0.5\"},{\"id\":\"fabricloader\"},"
                    + "{\"id\":\"x\",\"name\":\"Advanced XRay\"},{\"name\":\"no id\"}]");
            // Polls until the log file exists, because the write may not have finished when the
            // hello returns.
            h.await(() -> Files.exists(h.data.resolve("mod-logs/" + LocalDate.now() + ".log")));
            String log = h.file("mod-logs/" + LocalDate.now() + ".log");
            assertTrue(log.endsWith(" Alex (Vayxo 1.0) DETECTED: Wurst, X-Ray mods: wurst, wurstplus, sodium@0.5, x\n"), log);
            // Only the operator gets the notice. Bob is not an operator and gets nothing.
            assertEquals(List.of("[Vayxo] Alex joined with Wurst, X-Ray (reported by their Vayxo Client)"), Harness.chat(steve));
            assertEquals(List.of(), Harness.chat(bob));
        }
    }

    /**
     * Records each change as "before -> active", so the test can check both the exact change and
     * that only one event fired.
     */
    public static final class Changes implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onChange(VeloModulesChangeEvent e) { seen.add(e.getBefore() + " -> " + e.getActive()); }
    }

    @Test
    void moduleReportReplacesTheModulesAfterHelloOnly() throws Exception {
        try (Harness h = new Harness(null)) {
            Changes changes = new Changes();
            h.server.registerEvents(changes, h.plugin);
            StandinPlayer alex = h.server.join("Alex");
            h.send(alex, "{\"t\":\"modules\",\"modules\":[\"early\"]}");
            // A modules report sent before any hello gives the player no bridge info. It also
            // fires no change event, as the single entry checked below shows.
            assertTrue(VeloBridge.info(alex).isEmpty());
            h.hello(alex, "\"modules\":[\"zoom\"]");
            h.send(alex, "{\"t\":\"modules\",\"modules\":[\"minimap\"]}");
            // The hello's modules are the "before" side, and the later report replaces them
            // completely.
            assertEquals(List.of("[zoom] -> [minimap]"), changes.seen);
            assertTrue(VeloBridge.info(alex).get().hasModule("minimap"));
            assertEquals("1.0", VeloBridge.info(alex).get().veloVersion());
        }
    }

    @Test
    void pingSendsTheTransferTargetsAndItsResultAnswersTheSender() throws Exception {
        try (Harness h = new Harness("transfer-targets: {lobby: 'play.host:25566'}\n")) {
            StandinPlayer alex = h.velo("Alex");
            h.server.join("Steve");
            // Steve joined without the client, so his ping gets no answer. Alex's ping carries the
            // lobby target.
            h.run("vb ping Steve");
            h.run("vb ping Alex");
            assertEquals("[\"play.host:25566\"]", h.last(alex, "ping").get("servers").toString());
            String nonce = h.last(alex, "ping").get("nonce").getAsString();
            // The result with a foreign nonce is ignored. Only the 42 from the matching nonce is
            // printed, and the console holds exactly two lines, one for each pinged player.
            h.send(alex, "{\"t\":\"ping_result\",\"nonce\":\"other\",\"results\":{\"play.host:25566\":7}}");
            h.send(alex, "{\"t\":\"ping_result\",\"nonce\":\"" + nonce + "\",\"results\":{\"play.host:25566\":42}}");
            assertTrue(h.console().contains("Steve → no answer (not on Vayxo?)"));
            assertTrue(h.console().contains("Alex → {play.host:25566=42}"));
            assertEquals(2, h.server.consoleMessages().size());
        }
    }
}
