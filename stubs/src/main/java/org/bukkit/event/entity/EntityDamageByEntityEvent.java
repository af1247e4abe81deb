// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) { super(damagee, damage); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
