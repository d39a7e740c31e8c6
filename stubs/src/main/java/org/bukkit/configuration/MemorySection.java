// Stand-in of the Bukkit API (org.bukkit.configuration.MemorySection): a section held in memory. Nested maps of a
// loaded file become sections; a map given to set() is kept as a map, as in Bukkit.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /**
     * Holds only set or loaded values; no defaults section is consulted as in Bukkit, so a missing
     * path gives the def argument or null.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        // Always splits on a dot; Bukkit takes the separator from options().pathSeparator().
        int dot = path.indexOf('.');
        // An empty path looks up the key ""; Bukkit returns this section itself.
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof MemorySection)) {
            if (value == null) return;
            map.put(head, new MemorySection());
        }
        ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection s = new MemorySection();
        s.fill(values);
        set(path, s);
        return s;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path))
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                out.add(String.valueOf(o));
        return out;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        // Character entries are dropped; Bukkit's getDoubleList adds their char code.
        for (Object o : list(path)) {
            if (o instanceof Number n) out.add(n.doubleValue());
            else if (o instanceof String s) {
                try { out.add(Double.parseDouble(s)); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    private List<?> list(String path) {
        List<?> l = getList(path);
        return l == null ? List.of() : l;
    }

    /** Adds the entries of a loaded map, nested maps as sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> {
            Object value = v;
            if (v instanceof Map<?, ?> m) {
                MemorySection s = new MemorySection();
                s.fill(m);
                value = s;
            }
            map.put(String.valueOf(k), value);
        });
    }

    /** This section as plain maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
