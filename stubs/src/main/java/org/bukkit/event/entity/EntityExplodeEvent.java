// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final List<Block> blocks;
    private boolean cancelled;

    /** blocks must be mutable: listeners remove the ones that survive. */
    public EntityExplodeEvent(Entity entity, List<Block> blocks) { this.entity = entity; this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
