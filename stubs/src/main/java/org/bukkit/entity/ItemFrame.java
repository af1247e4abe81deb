// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class ItemFrame extends Hanging {
    public ItemFrame(Location at) { super(at); }
}
