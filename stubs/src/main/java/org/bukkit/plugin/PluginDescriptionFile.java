// Stand-in of the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plugin's plugin.yml.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) { this.yaml = yaml; }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    /** Plugins that must load first; softdepend: plugins that load first where they are there. */
    public List<String> getDepend() { return strings("depend"); }
    public List<String> getSoftDepend() { return strings("softdepend"); }

    private List<String> strings(String key) {
        return yaml.get(key) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    /** The commands section: name -> {aliases, permission, ...}. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    /** The permissions section: name -> {default, ...}. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
    }
}
