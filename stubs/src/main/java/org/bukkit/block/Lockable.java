// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

public interface Lockable {
    boolean isLocked();
}
