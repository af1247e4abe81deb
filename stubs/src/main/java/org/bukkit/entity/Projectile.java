// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A projectile; the shooter is whatever launched it (a player, or null). */
public class Projectile extends Entity {
    private Object shooter;

    public Projectile(Location at) { super(at); }

    public Object getShooter() { return shooter; }
    public void setShooter(Object shooter) { this.shooter = shooter; }
}
