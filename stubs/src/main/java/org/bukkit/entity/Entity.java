// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class Entity implements PersistentDataHolder {
    private final UUID id;
    private Location location;
    private boolean removed, gravity = true, invulnerable, persistent = true;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);

    public Entity(Location at) { this(at, UUID.randomUUID()); }

    protected Entity(Location at, UUID id) { this.location = at.clone(); this.id = id; }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public EntityScheduler getScheduler() { return scheduler; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }

    public void remove() {
        removed = true;
        if (getWorld() != null) getWorld().track(this, false);
    }

    /**
     * Always returns true and fires no teleport event, unlike Paper, where a teleport can fail or
     * be cancelled by listeners.
     */
    public boolean teleport(Location to) {
        if (getWorld() != to.getWorld()) {
            if (getWorld() != null) getWorld().track(this, false);
            to.getWorld().track(this, true);
        }
        location = to.clone();
        return true;
    }

    /**
     * Completes at once with teleport's result, while Paper's future may complete later, after
     * chunks load.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    /** Players in this world within 64 blocks. */
    public Set<Player> getTrackedPlayers() {
        Set<Player> out = new HashSet<>();
        if (getWorld() == null) return out;
        // Uses a fixed 64-block radius, where Paper uses the tracking range of each entity type.
        for (Player p : getWorld().getPlayers()) if (p != this && p.getLocation().distanceSquared(location) <= 64 * 64) out.add(p);
        return out;
    }

    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
