// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import java.util.Locale;

public interface Registry<T> {
    /** minecraft:entity.experience_orb.pickup finds ENTITY_EXPERIENCE_ORB_PICKUP. */
    Registry<Sound> SOUNDS = key -> {
        if (!key.getNamespace().equals("minecraft")) return null;
        String name = key.getKey().replace('.', '_').toUpperCase(Locale.ROOT);
        for (Sound s : Sound.values()) if (s.name().equals(name)) return s;
        return null;
    };

    T get(NamespacedKey key);
}
