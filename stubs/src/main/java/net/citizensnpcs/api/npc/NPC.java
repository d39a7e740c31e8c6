// Stand-in of the Citizens API (net.citizensnpcs.api.npc.NPC): a named NPC and the entity it is spawned as.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;

public final class NPC {
    private final int id;
    private final String name;
    private final Entity entity;

    NPC(int id, String name, Entity entity) {
        this.id = id;
        this.name = name;
        this.entity = entity;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public Entity getEntity() { return entity; }
    public boolean isSpawned() { return entity != null; }
}
