// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

/** A named group of materials. */
public interface Tag<T> {
    Tag<Material> ALL_SIGNS = m -> m.name().endsWith("_SIGN");

    boolean isTagged(T item);
}
