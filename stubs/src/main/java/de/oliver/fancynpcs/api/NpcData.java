// Stand-in of the FancyNpcs API (de.oliver.fancynpcs.api.NpcData): an NPC's name.
package de.oliver.fancynpcs.api;

public final class NpcData {
    private final String name;

    public NpcData(String name) { this.name = name; }

    public String getName() { return name; }
}
