// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(Location at) { super(at); }

    protected LivingEntity(Location at, UUID id) { super(at, id); }
}
