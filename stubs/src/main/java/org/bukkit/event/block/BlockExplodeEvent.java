// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private boolean cancelled;

    /** blocks must be mutable: listeners remove the ones that survive. */
    public BlockExplodeEvent(Block block, List<Block> blocks) { this.block = block; this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
