// Stand-in of the Citizens API (net.citizensnpcs.api.CitizensAPI): only what VeloBridge's NpcCosmetics reaches by
// reflection. The stand-in server's console line `npc <name>` fills the registry.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static final NPCRegistry REGISTRY = new NPCRegistry();

    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() { return REGISTRY; }
}
