// Stand-in of the FancyNpcs API (de.oliver.fancynpcs.api.Npc): an NPC's data and the id of the entity it shows as.
package de.oliver.fancynpcs.api;

public final class Npc {
    private final NpcData data;
    private final int entityId;

    public Npc(NpcData data, int entityId) {
        this.data = data;
        this.entityId = entityId;
    }

    public NpcData getData() { return data; }
    public int getEntityId() { return entityId; }
}
