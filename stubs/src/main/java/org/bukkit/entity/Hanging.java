// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Hanging extends Entity {
    public Hanging(Location at) { super(at); }
}
