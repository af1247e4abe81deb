// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Asks whether an item-carrying entity (copper golem) may use a container block as a target. */
public class ItemTransportingEntityValidateTargetEvent extends Event {
    private final Entity entity;
    private final Block block;
    private boolean allowed = true;

    public ItemTransportingEntityValidateTargetEvent(Entity entity, Block block) { this.entity = entity; this.block = block; }

    public Block getBlock() { return block; }
    public boolean isAllowed() { return allowed; }
    public void setAllowed(boolean allowed) { this.allowed = allowed; }
}
