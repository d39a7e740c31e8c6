/*
 * Tests the plugin's life cycle and what a client gets at hello. Start writes config.yml, a server
 * id and a panel secret, and stop saves the players seen. A hello gets welcome, mod rules, locked
 * modules, presence, a toast, a pack precache and preconnect messages built from CONFIG. It also
 * fires VeloPlayerJoinEvent and tells operators about disabled modules, while a plain player gets
 * no bridge messages. The later tests check the once-per-player welcome toast across restarts, the
 * presence refresh each minute, and reload resending the setup.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.bridge.api.VeloPlayerJoinEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Start and stop, hello, help, reload, players and presence. */
class StartTest {

    /**
     * The %server%, %online%, %max% and %world% placeholders are filled in for each player. The
     * radar preset and freecam make up the forbid list.
     */
    static final String CONFIG = """
            server: {name: Skyblock, color: '#112233'}
            presence: {details: 'On %server%', state: '%online%/%max% in %world%'}
            welcome-toast: {enabled: true, title: Hey}
            disabled-modules: [minimap]
            notify: {on-disabled-modules: true}
            precache-packs: [{id: pack, url: 'http://packs.example/p.zip', sha1: abc}]
            transfer-targets: {lobby: 'play.host:25566'}
            mod-rules:
              forbid-presets: [radar]
              forbid: [{value: freecam}]
              recommend-presets: [voice-chat]
              message: Be fair
            """;

    @Test
    void startWritesItsFilesAndAnswersHelpAndStopSavesSeenPlayers() throws Exception {
        try (Harness h = new Harness(null)) {
            assertTrue(h.file("config.yml").contains("allow-console-actions: false"));
            // 36 characters, the length of a UUID in text form.
            assertEquals(36, h.file("server-id.txt").length());
            // The panel secret is 64 characters long.
            assertEquals(64, h.file("panel-secret.txt").length());
            h.run("vb");
            assertTrue(h.console().contains("/vayxobridge toast <player|*> <title> | <text>"));
            StandinPlayer alex = h.velo("Alex");
            h.run("vb unknown");
            // An unknown subcommand points to help, and the mods command names the log folder.
            h.run("vb mods");
            assertTrue(h.console().contains("Unknown - /vayxobridge help"));
            assertTrue(h.console().contains("plugins/VeloBridge/mod-logs/<date>.log"));
            // After the stop, seen.txt holds only Alex's UUID, since Alex is the one client
            // player, and welcomed.txt exists.
            h.server.stop();
            assertEquals(alex.getUniqueId().toString(), h.file("seen.txt").strip());
            assertTrue(Files.exists(h.data.resolve("welcomed.txt")));
        }
    }

    public static final class Joins implements Listener {
        final List<String> names = new ArrayList<>();

        @EventHandler
        public void onVelo(VeloPlayerJoinEvent e) { names.add(e.getVelo().name() + " " + e.getVelo().activeModules()); }
    }

    @Test
    void helloGetsTheSetupFromConfigAndVanillaPlayersGetNothing() throws Exception {
        try (Harness h = new Harness(CONFIG)) {
            Joins joins = new Joins();
            h.server.registerEvents(joins, h.plugin);
            StandinPlayer steve = h.server.join("Steve");
            StandinPlayer alex = h.velo("Alex", "zoom");
            assertEquals("Skyblock", h.last(alex, "welcome").get("name").getAsString());
            assertEquals("#112233", h.last(alex, "welcome").get("color").getAsString());
            JsonObject rules = h.last(alex, "mod_rules");
            // The radar preset gives three entries and freecam is the fourth. It has no label, so
            // its label is its value.
            assertEquals(4, rules.getAsJsonArray("forbid").size());
            assertEquals("freecam", rules.getAsJsonArray("forbid").get(3).getAsJsonObject().get("label").getAsString());
            // The recommend preset expands to an entry with its own value.
            assertEquals("simple-voice-chat", rules.getAsJsonArray("recommend").get(0).getAsJsonObject().get("value").getAsString());
            assertEquals("Be fair", rules.get("message").getAsString());
            assertEquals("[\"minimap\"]", h.last(alex, "lock_modules").get("modules").toString());
            // The lock reason is built from the server name.
            assertEquals("Skyblock turned these off", h.last(alex, "lock_modules").get("reason").getAsString());
            assertEquals("On Skyblock", h.last(alex, "presence").get("details").getAsString());
            // The count is 2 because Steve and Alex are online, and the maximum is 20.
            assertEquals("2/20 in world", h.last(alex, "presence").get("state").getAsString());
            assertEquals("Hey", h.last(alex, "toast").get("title").getAsString());
            assertEquals("pack", h.last(alex, "precache").getAsJsonArray("packs").get(0).getAsJsonObject().get("id").getAsString());
            assertEquals("[\"play.host:25566\"]", h.last(alex, "preconnect").get("hosts").toString());
            // Steve joined without the client, so only Alex's join fires the event.
            assertEquals(List.of("Alex [zoom]"), joins.names);
            h.run("op Steve");
            h.velo("Bob", "zoom", "minimap");
            // Bob reports minimap, which is disabled here, so the operator Steve is told.
            assertEquals(List.of("[Vayxo] Bob joined with Vayxo 1.0 - switched off here: minimap"), Harness.chat(steve));
            h.tick(200);
            // Steve has no client, so he got no bridge messages even after 200 ticks.
            assertEquals(List.of(), h.msgs(steve, null));
        }
    }

    @Test
    void welcomeToastOnlyOncePerPlayerAndPresenceRefreshesEachMinute() throws Exception {
        try (Harness h = new Harness(CONFIG)) {
            StandinPlayer alex = h.velo("Alex");
            // Alex quits before the restart, and the toast is not sent to him again after it.
            h.run("quit Alex");
            h.restart();
            alex = h.velo("Alex");
            assertNull(h.last(alex, "toast"));
            // Only Alex is online now.
            assertEquals("1/20 in world", h.last(alex, "presence").get("state").getAsString());
            h.server.join("Steve");
            h.tick(1200);
            // Steve's join shows up at the next refresh within 1200 ticks.
            assertEquals("2/20 in world", h.last(alex, "presence").get("state").getAsString());
        }
    }

    @Test
    void reloadReadsTheEditedConfigAndResendsTheSetup() throws Exception {
        try (Harness h = new Harness(CONFIG)) {
            StandinPlayer alex = h.velo("Alex", "zoom", "minimap");
            Files.writeString(h.data.resolve("config.yml"), CONFIG.replace("Skyblock", "Lobby"));
            // Reload reads the edited file and resends the setup to each client player online.
            h.run("vb reload");
            assertEquals("Lobby", h.last(alex, "welcome").get("name").getAsString());
            assertTrue(h.console().contains("re-sent to 1 Vayxo players"));
            h.run("vb players");
            assertTrue(h.console().contains("1 of 1 players use Vayxo:"));
            // The players command lists Alex with his client version, game version and modules.
            assertTrue(h.console().contains(" Alex - Vayxo 1.0 (1.21), modules: "));
        }
    }
}
