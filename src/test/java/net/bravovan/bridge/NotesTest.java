/*
 * Tests server notes that clients place, edit, tick off and delete through note_put, note_check
 * and note_delete messages, under the area and per-player limits in CONFIG. It also tests how the
 * notes persist in server-notes.json across restarts. The put helper turns each note_result reply
 * into either null or the error text, so each rule reads as one assertion. The second test also
 * covers the notes console command, a saved entry that lacks an id, and a file that cannot be
 * parsed.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import net.bravovan.bridge.internal.ServerNotes;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Server notes under the rules, their flush, and /vb notes. */
class NotesTest {

    /**
     * Vault is a blocked square at 10..12 inside Spawn, and Spawn spans -50..50 in world. Because
     * max-per-player is 1, Alex's first note uses up his allowance.
     */
    static final String CONFIG = """
            notes:
              blocked-areas: [{name: Vault, world: world, x1: 10, z1: 10, x2: 12, z2: 12}]
              server-wide:
                enabled: true
                max-per-player: 1
                areas: [{name: Spawn, world: world, x1: -50, z1: -50, x2: 50, z2: 50}]
            """;

    /** Sends a note_put and returns the error, or null when it was taken. */
    static String put(Harness h, StandinPlayer p, String note) {
        // The ref is always "r", and only the latest note_result is read, so the reply must have
        // arrived by the time send returns.
        h.send(p, "{\"t\":\"note_put\",\"ref\":\"r\",\"note\":{" + note + "}}");
        JsonObject r = Harness.last(p, "note_result");
        return r.get("ok").getAsBoolean() ? null : r.get("error").getAsString();
    }

    @Test
    void notesArePlacedEditedTickedAndDeletedWithinTheRules() throws Exception {
        try (Harness h = new Harness(CONFIG)) {
            StandinPlayer alex = h.velo("Alex");
            StandinPlayer bob = h.velo("Bob");
            StandinPlayer carl = h.velo("Carl");
            // Carl moves to the nether, which takes him out of the note's world, so no server_note
            // reaches him.
            h.run("world Carl nether");
            assertNull(put(h, alex, "\"title\":\"T\",\"x\":1,\"y\":64,\"z\":1,\"checks\":[{\"id\":\"c1\",\"text\":\"Milk\"}]"));
            String id = h.last(alex, "note_result").getAsJsonObject("note").get("id").getAsString();
            JsonObject seen = h.last(bob, "server_note").getAsJsonObject("note");
            // Bob sees the note, but it is not his and he cannot edit it, so both flags are false.
            assertEquals("T|false|false", seen.get("title").getAsString() + "|" + seen.get("mine") + "|" + seen.get("canEdit"));
            assertNull(h.last(carl, "server_note"));

            // The spot at 30,64,30 is refused because Alex is not standing near it. Each later
            // check first teleports him, so that only the rule under test is broken.
            assertEquals("Stand next to the spot to place a server note there.", put(h, alex, "\"x\":30,\"y\":64,\"z\":30"));
            h.run("tp Alex 11 64 11");
            assertEquals("Notes can't be placed in Vault.", put(h, alex, "\"x\":11,\"y\":64,\"z\":11"));
            h.run("tp Alex 60 64 60");
            assertEquals("Server notes only go in: Spawn.", put(h, alex, "\"x\":60,\"y\":64,\"z\":60"));
            h.run("tp Alex 0 64 0");
            // At 0,64,0, Alex is inside Spawn and outside Vault, so only his one-note limit is
            // left to refuse the put.
            assertEquals("You already have 1 server notes (most: 1). Remove one first.", put(h, alex, "\"x\":2,\"y\":64,\"z\":2"));
            assertEquals("Only Alex can change this note.", put(h, bob, "\"id\":\"" + id + "\",\"x\":1,\"y\":64,\"z\":1"));
            h.run("tp Alex 60 64 60");
            // Alex stands at 60,64,60, outside Spawn, yet the edit of his existing note is taken.
            // Its version becomes 2.
            assertNull(put(h, alex, "\"id\":\"" + id + "\",\"title\":\"T2\",\"x\":1,\"y\":64,\"z\":1,\"checks\":[{\"id\":\"c1\"}]"));
            assertEquals(2, h.last(bob, "server_note").getAsJsonObject("note").get("version").getAsInt());

            // Bob cannot edit the note, but he may still tick one of its checks. The tick is
            // broadcast to Alex with done and doneBy set.
            h.send(bob, "{\"t\":\"note_check\",\"id\":\"" + id + "\",\"check\":\"c1\",\"done\":true}");
            JsonObject check = h.last(alex, "server_note").getAsJsonObject("note").getAsJsonArray("checks").get(0).getAsJsonObject();
            assertEquals("true Bob", check.get("done") + " " + check.get("doneBy").getAsString());
            // Bob's delete has no effect and the count stays at 1. Only the owner's delete removes
            // the note and broadcasts server_note_remove.
            h.send(bob, "{\"t\":\"note_delete\",\"id\":\"" + id + "\"}");
            assertEquals(1, ServerNotes.count());
            h.send(alex, "{\"t\":\"note_delete\",\"id\":\"" + id + "\"}");
            assertEquals(id, h.last(bob, "server_note_remove").get("id").getAsString());
            assertEquals(0, ServerNotes.count());
        }
    }

    @Test
    void notesAreSavedLoadedAfterARestartSentOnWorldChangeAndManagedByCommand() throws Exception {
        try (Harness h = new Harness(CONFIG)) {
            StandinPlayer alex = h.velo("Alex");
            assertNull(put(h, alex, "\"title\":\"T\",\"x\":1,\"y\":64,\"z\":1"));
            String id = h.last(alex, "note_result").getAsJsonObject("note").get("id").getAsString();
            // Waits for the flush to disk, so the restart has the saved note to load.
            h.await(() -> Files.exists(h.data.resolve("server-notes.json")));
            h.restart();
            StandinPlayer carl = h.velo("Carl");
            // Carl joins after the restart and gets the whole list in server_notes. Each world
            // change resends that list, filtered to the new world.
            assertEquals(id, h.last(carl, "server_notes").getAsJsonArray("notes").get(0).getAsJsonObject().get("id").getAsString());
            h.run("world Carl nether");
            assertEquals(0, h.last(carl, "server_notes").getAsJsonArray("notes").size());
            h.run("world Carl world");
            assertEquals(1, h.last(carl, "server_notes").getAsJsonArray("notes").size());

            h.run("vb notes list Alex");
            h.run("vb notes remove nope");
            h.run("vb notes clear Alex");
            h.run("vb notes remove " + id);
            // Shows, in order: the list for Alex, an unknown id, the clear of Alex's one note, and
            // a remove of the id that the clear already deleted.
            assertEquals(String.join("\n", "1 server notes", " " + id + " T by Alex at world 1 64 1", "No note nope",
                    "Removed 1 notes of Alex.", "No note " + id), h.console());
            assertEquals(id, h.last(carl, "server_note_remove").get("id").getAsString());
            h.restart();
            // The clear was saved, so the note does not come back after another restart.
            assertEquals(0, ServerNotes.count());

            // An entry without an id is skipped, and an unreadable file is kept aside.
            h.server.stop();
            // Three entries where the middle one has no id, which should load as two notes.
            Files.writeString(h.data.resolve("server-notes.json"), "{\"notes\":[{\"id\":\"a\"},{},{\"id\":\"b\"}]}");
            h.start();
            assertEquals(2, ServerNotes.count());
            h.server.stop();
            Files.writeString(h.data.resolve("server-notes.json"), "{\"notes\":[{\"id\":\"a\"},");
            h.start();
            // The truncated file is still readable as server-notes.json.bad with its text
            // unchanged.
            assertEquals("{\"notes\":[{\"id\":\"a\"},", h.file("server-notes.json.bad"));
        }
    }
}
