// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(Location at) { super(at); }

    protected LivingEntity(Location at, UUID id) { super(at, id); }

    private double health = 20;

    /** 0 makes the entity dead (as while its death event runs) until health is set again. */
    public void setHealth(double health) { this.health = health; }
    @Override public boolean isDead() { return health <= 0 || super.isDead(); }
}
