// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory; key order is kept as read or set. Typed getters follow Bukkit's rules. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /** The root section. */
    protected MemorySection() { this(null, ""); }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getCurrentPath() {
        return parent == null ? "" : parent.parent == null ? name : parent.getCurrentPath() + '.' + name;
    }

    private MemoryConfiguration root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s instanceof MemoryConfiguration c ? c : null;
    }

    /** The default for a path of this section, from the root's defaults. */
    private Object defaultOf(String path) {
        MemoryConfiguration root = root();
        if (root == null || root.defaults == null) return null;
        String full = getCurrentPath();
        return root.defaults.get(full.isEmpty() ? path : full + '.' + path, null);
    }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    /**
     * Only values actually set in this section are listed. Bukkit also merges in the keys and
     * values of the defaults when the root's options copy defaults.
     */
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) s.collect(out, prefix + e.getKey() + '.', true);
        }
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    /**
     * Defaults are never counted here. Bukkit's isSet instead falls back to contains, which does
     * count defaults, when the root's options copy defaults.
     */
    public boolean isSet(String path) { return get(path, null) != null; }
    @Override public Object get(String path) { return get(path, defaultOf(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /** Sets a value, creating the sections on the way; null removes the key. A section value is copied in. */
    @Override public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            if (value == null && !(get(path.substring(0, dot), null) instanceof MemorySection)) return;
            section = (MemorySection) sectionAt(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else if (value instanceof ConfigurationSection cs) section.createSection(key, cs.getValues(false));
        else section.map.put(key, value);
    }

    private ConfigurationSection sectionAt(String path) {
        return get(path, null) instanceof MemorySection s ? s : createSection(path);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection owner = dot < 0 ? this : (MemorySection) sectionAt(path.substring(0, dot));
        MemorySection section = new MemorySection(owner, path.substring(dot + 1));
        owner.map.put(section.name, section);
        return section;
    }

    /** A new section holding the values; nested maps become sections. */
    @Override public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(key, m);
            else section.set(key, e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) {
        Object def = defaultOf(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, defaultOf(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    /** Strings and primitive wrappers as text; other elements are skipped. */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section that exists only in the defaults gives null here. Bukkit instead creates an
        // empty section at that path and returns it.
        return get(path, null) instanceof ConfigurationSection cs ? cs : null;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']"; }
}
