// Stand-in of the FancyNpcs API (de.oliver.fancynpcs.api.FancyNpcsPlugin): only what VeloBridge's NpcCosmetics reaches
// by reflection. The stand-in server's console line `fancynpc <name>` fills its NPC manager.
package de.oliver.fancynpcs.api;

public final class FancyNpcsPlugin {
    private static final FancyNpcsPlugin PLUGIN = new FancyNpcsPlugin();
    private final NpcManager npcManager = new NpcManager();

    private FancyNpcsPlugin() {}

    public static FancyNpcsPlugin get() { return PLUGIN; }

    public NpcManager getNpcManager() { return npcManager; }
}
