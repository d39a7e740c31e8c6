/*
 * Tests the owner panel. The panel command hands out a link that opens once, served by a VayxoApi
 * on a local port, and the plugin syncs status, config edits and note removals with that service.
 * Each test gets a new VayxoApi and a Harness pointed at it, and both are closed after the test.
 * The helpers read the link from the console, fetch it, and check which status keys the page
 * shows.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import net.bravovan.bridge.internal.ServerNotes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.VayxoApi;

/** /vb panel, owner panel sync and heartbeat, against the stand-in Vayxo API. */
class PanelTest {
    VayxoApi api;
    Harness h;

    @BeforeEach
    void start() throws Exception {
        api = new VayxoApi(0);
        // The api-url is built from api.port(), so the plugin talks to this test's instance.
        h = new Harness("api-url: 'http://127.0.0.1:" + api.port() + "/'\nserver: {name: Home}\n"
                + "notes: {server-wide: {enabled: true}}\nmenus: {allow-console-actions: false}\n");
    }

    @AfterEach
    void stop() {
        h.close();
        api.stop();
    }

    static HttpResponse<String> http(String url, String post) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        // A non-null body makes the request a POST, and null leaves it a plain GET.
        if (post != null) b.POST(HttpRequest.BodyPublishers.ofString(post));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs /vb panel from the console and returns its answer. */
    String panel() throws Exception {
        // The answer is the second console line after the command. If the console held 3 lines
        // before, the helper waits for a fifth line and returns index 4.
        int before = h.server.consoleMessages().size();
        h.run("vb panel");
        h.await(() -> h.server.consoleMessages().size() > before + 1);
        return h.server.consoleMessages().get(before + 1);
    }

    String link() throws Exception {
        // Removes the fixed prefix so only the URL is left.
        return panel().replace("Owner panel (15 minutes, once): ", "");
    }

    /** Whether the panel, opened by a new link, shows this key of the synced status. */
    boolean shows(String key) {
        // Each call opens a new link, because a link works only once.
        try {
            return JsonParser.parseString(http(link(), null).body()).getAsJsonObject().has(key);
        } catch (Exception e) {
            // Any failure, including a refused or used link, counts as not shown, so await keeps
            // polling.
            return false;
        }
    }

    @Test
    void linkOpensThePanelOnceAndAnotherSecretIsRefused() throws Exception {
        StandinPlayer alex = h.velo("Alex");
        h.run("op Alex");
        h.run("as Alex vb panel");
        h.await(() -> Harness.chat(alex).stream().anyMatch(l -> l.contains("<http://127.0.0.1:")));
        h.tick(200);
        // Repeats, with a new link each time, until the synced status carries "live".
        h.await(() -> shows("live"));
        String url = link();
        HttpResponse<String> opened = http(url, null);
        assertEquals(200, opened.statusCode());
        assertTrue(opened.body().contains("\"name\":\"Home\""), opened.body());
        // Opening the same link a second time returns 410.
        assertEquals(410, http(url, null).statusCode());

        // Writing a different secret while the server id stays the same makes the service refuse
        // the id.
        Files.writeString(h.data.resolve("panel-secret.txt"), "another");
        h.restart();
        assertEquals("Vayxo panel: This server id belongs to another install.", panel());

        // An unreadable secret file gives each run a secret of its own.
        Files.delete(h.data.resolve("panel-secret.txt"));
        // A folder in place of the secret file cannot be read. Deleting server-id.txt lets the
        // first run register as new, but the next run makes yet another secret and is refused.
        Files.createDirectory(h.data.resolve("panel-secret.txt"));
        Files.delete(h.data.resolve("server-id.txt"));
        h.restart();
        assertTrue(panel().startsWith("Owner panel"));
        h.restart();
        assertEquals("Vayxo panel: This server id belongs to another install.", panel());
    }

    @Test
    void configAndNoteRemovalsFromTheOpenPanelAreAppliedAndHeartbeatArrives() throws Exception {
        StandinPlayer alex = h.velo("Alex");
        h.send(alex, "{\"t\":\"note_put\",\"ref\":\"r\",\"note\":{\"title\":\"T\",\"x\":1,\"y\":64,\"z\":1}}");
        String id = h.last(alex, "note_result").getAsJsonObject("note").get("id").getAsString();
        String url = link();
        assertEquals(200, http(url, null).statusCode());
        // The POST renames the server, tries a new api-url, adds a menu and removes the note.
        assertEquals(200, http(url, "{\"config\":{\"server\":{\"name\":\"Panel\"},\"api-url\":\"http://elsewhere\","
                + "\"menus\":{\"list\":{\"shop\":{\"title\":\"Shop\"}}}},"
                + "\"removeNotes\":[\"" + id + "\"]}").statusCode());
        h.await(() -> h.last(alex, "welcome").get("name").getAsString().equals("Panel"));
        String config = h.file("config.yml");
        // The api-url stays on the local service despite the POST. The menus from the POST are
        // merged in, and allow-console-actions stays false.
        assertTrue(config.contains("api-url: http://127.0.0.1:" + api.port()), config);
        assertEquals("Shop false", h.plugin.getConfig().getString("menus.list.shop.title") + " "
                + h.plugin.getConfig().get("menus.allow-console-actions"));
        h.await(() -> ServerNotes.count() == 0 && h.last(alex, "server_note_remove") != null);
        assertEquals(id, h.last(alex, "server_note_remove").get("id").getAsString());
        // The heartbeat reaching the service shows up as a key in the panel's status.
        h.await(() -> shows("heartbeat"));
    }
}
