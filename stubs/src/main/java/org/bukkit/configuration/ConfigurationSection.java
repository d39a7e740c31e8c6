// Stand-in of the Bukkit API (org.bukkit.configuration.ConfigurationSection): a section of a configuration, with
// paths separated by dots; only the members that VeloBridge calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; deep keys are not offered by the stand-in. */
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    /** Sets the value; null removes it. */
    void set(String path, Object value);
    /** Sets a section made of the map, nested maps as sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Double> getDoubleList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
