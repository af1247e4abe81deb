// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Fired after the block is set; the host undoes the placement when cancelled. */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) { this.placed = placed; this.itemInHand = itemInHand; this.player = player; }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
