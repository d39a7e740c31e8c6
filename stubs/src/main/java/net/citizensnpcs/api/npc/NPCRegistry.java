// Stand-in of the Citizens API (net.citizensnpcs.api.npc.NPCRegistry): every NPC, with increasing ids.
package net.citizensnpcs.api.npc;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;

public final class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new CopyOnWriteArrayList<>();

    /** Registers an NPC spawned as the given entity. */
    public NPC createNPC(String name, Entity entity) {
        NPC npc = new NPC(npcs.size(), name, entity);
        npcs.add(npc);
        return npc;
    }

    @Override
    public Iterator<NPC> iterator() { return npcs.iterator(); }
}
