// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of a configuration; paths use '.' between keys. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    Object get(String path);
    void set(String path, Object value);
    ConfigurationSection createSection(String path, Map<?, ?> values);
    String getString(String path);
    String getString(String path, String def);
    double getDouble(String path, double def);
    List<String> getStringList(String path);
}
