// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();
    /**
     * Only lure is registered here, so getByKey gives null for every other vanilla key, which
     * Paper resolves.
     */
    public static final Enchantment LURE = new Enchantment("lure", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        BY_KEY.put(this.key, this);
    }

    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return key.toString(); }
}
