// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A namespace:key pair; plug-in keys use the plug-in's lower-case name as namespace. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Upper case is lowered here, where Bukkit throws IllegalArgumentException for it.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName(), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public static NamespacedKey fromString(String s) {
        // Null or empty input gives null here; Bukkit throws IllegalArgumentException.
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String asString() { return namespace + ':' + key; }
    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return asString(); }
}
