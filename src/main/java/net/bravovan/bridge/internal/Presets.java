/*
 * Holds two fixed tables of named presets, each an immutable map from a preset name to a list of
 * three-element string arrays. In ALL each entry gives the mod field to match ("id" or "name"),
 * the lowercase value to look for, and a display label; two spellings can share one label, as the
 * "autoclicker" and "auto clicker" entries do. In RECOMMEND each entry gives a source, a slug and
 * a display label, and the same slug can appear under more than one preset, as "sodium" does under
 * both performance and shaders. Map.of gives no defined iteration order for the preset names,
 * while each list keeps the order in which it is written.
 */
package net.bravovan.bridge.internal;

import java.util.List;
import java.util.Map;

/** Built-in mod presets. */
public final class Presets {
    /**
     * Holds only static tables, so no instances are created.
     */
    private Presets() {}

    /** Detection rule presets: {@code [field, value, name]}. */
    public static final Map<String, List<String[]>> ALL = Map.of(
            "cheat-clients", List.of(
                    new String[]{"id", "wurst", "Wurst"},
                    new String[]{"id", "meteor-client", "Meteor Client"},
                    new String[]{"id", "aristois", "Aristois"},
                    new String[]{"id", "liquidbounce", "LiquidBounce"},
                    new String[]{"name", "glazed", "Glazed"},
                    new String[]{"id", "thunderhack", "ThunderHack"},
                    new String[]{"name", "rusherhack", "RusherHack"},
                    new String[]{"name", "future client", "Future"},
                    new String[]{"name", "impact", "Impact"},
                    new String[]{"id", "boze", "Boze"},
                    new String[]{"name", "inertia", "Inertia"},
                    new String[]{"name", "bleachhack", "BleachHack"},
                    new String[]{"name", "coffee client", "Coffee Client"},
                    new String[]{"id", "kami", "KAMI"},
                    new String[]{"name", "argon", "Argon"},
                    new String[]{"name", "prestige", "Prestige"}),
            "often-banned", List.of(
                    new String[]{"id", "baritone", "Baritone"},
                    new String[]{"name", "xray", "X-Ray"},
                    new String[]{"id", "freecam", "Freecam"},
                    new String[]{"name", "autoclicker", "Auto clicker"},
                    new String[]{"name", "auto clicker", "Auto clicker"},
                    new String[]{"name", "killaura", "Kill aura"},
                    new String[]{"name", "printer", "Litematica printer"},
                    new String[]{"name", "seedcracker", "SeedCrackerX"}),
            "radar", List.of(
                    new String[]{"id", "xaerominimap", "Xaero's Minimap (radar)"},
                    new String[]{"id", "journeymap", "JourneyMap"},
                    new String[]{"id", "voxelmap", "VoxelMap"})
    );

    /** Recommended mod presets: {@code [source, slug, name]}. */
    public static final Map<String, List<String[]>> RECOMMEND = Map.of(
            "performance", List.of(
                    new String[]{"modrinth", "sodium", "Sodium"},
                    new String[]{"modrinth", "lithium", "Lithium"},
                    new String[]{"modrinth", "ferrite-core", "FerriteCore"},
                    new String[]{"modrinth", "entityculling", "Entity Culling"},
                    new String[]{"modrinth", "immediatelyfast", "ImmediatelyFast"}),
            "voice-chat", List.<String[]>of(
                    new String[]{"modrinth", "simple-voice-chat", "Simple Voice Chat"}),
            "emotes", List.<String[]>of(
                    new String[]{"modrinth", "emotecraft", "Emotecraft"}),
            "shaders", List.of(
                    new String[]{"modrinth", "iris", "Iris Shaders"},
                    new String[]{"modrinth", "sodium", "Sodium"})
    );
}
