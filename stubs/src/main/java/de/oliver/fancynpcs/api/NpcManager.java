// Stand-in of the FancyNpcs API (de.oliver.fancynpcs.api.NpcManager): every NPC.
package de.oliver.fancynpcs.api;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NpcManager {
    private final List<Npc> npcs = new CopyOnWriteArrayList<>();

    public void registerNpc(Npc npc) { npcs.add(npc); }

    public Collection<Npc> getAllNpcs() { return List.copyOf(npcs); }
}
