/*
 * Checks how npc-cosmetics entries are resolved and sent to clients as one npc_cosmetics array.
 * Entries keyed by a name are resolved to spawned NPC entities, and entries keyed by a UUID are
 * sent as given. The test advances ticks before each read. A client gets a new array only when the
 * resolved list has changed, and a newly joined client gets the current one.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import standin.StandinEntity;
import standin.StandinPlayer;

/** NPC cosmetics, for Citizens and FancyNpcs NPCs found by name and for a raw UUID. */
class NpcCosmeticsTest {

    @Test
    void namedAndRawUuidEntriesReachVeloPlayersUnknownNamesAreLeftOutAndFancyNpcsWinsSharedNames() throws Exception {
        try (Harness h = new Harness("""
                npc-cosmetics:
                  Guide: {cape: red, wings: angel}
                  123e4567-e89b-12d3-a456-426614174000: {aura: fire, wear: hat, pet: cat}
                  Nobody: {cape: blue}
                """)) {
            StandinEntity guide = h.server.npc("Citizens", "Guide");
            StandinPlayer alex = h.velo("Alex");
            // Advances 60 ticks so the name entries can be matched to the Guide NPC before the
            // array is read.
            h.tick(60);
            JsonArray npcs = h.last(alex, "npc_cosmetics").getAsJsonArray("npcs");
            // Nobody matches no NPC and is left out, so two of the three entries remain.
            assertEquals(2, npcs.size());
            JsonObject g = npcs.get(0).getAsJsonObject();
            assertEquals(guide.getEntityId(), g.get("entity").getAsInt());
            assertEquals(guide.getUniqueId().toString(), g.get("uuid").getAsString());
            assertEquals("red|angel", g.get("cape").getAsString() + "|" + g.get("wings").getAsString());
            // The raw UUID entry has no entity field, only its uuid and its three cosmetics.
            assertEquals("{\"uuid\":\"123e4567-e89b-12d3-a456-426614174000\",\"aura\":\"fire\",\"wear\":\"hat\",\"pet\":\"cat\"}",
                    npcs.get(1).toString());
            StandinPlayer bob = h.velo("Bob");
            assertEquals(npcs, h.last(bob, "npc_cosmetics").getAsJsonArray("npcs"));
            h.tick(200);
            // The list did not change over 200 ticks, so Alex still has exactly one message.
            assertEquals(1, h.msgs(alex, "npc_cosmetics").size());
            StandinEntity fancy = h.server.npc("FancyNpcs", "Guide");
            h.tick(200);
            // Once the second plugin's NPC named Guide exists, the entry points at that entity and
            // drops the uuid field.
            assertEquals("{\"entity\":" + fancy.getEntityId() + ",\"cape\":\"red\",\"wings\":\"angel\"}",
                    h.last(alex, "npc_cosmetics").getAsJsonArray("npcs").get(0).toString());
        }
    }
}
