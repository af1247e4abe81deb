// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    private Result useBlock;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(who);
        this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
        useBlock = clicked == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }

    /**
     * Bukkit also applies this rule to the item-in-hand result; this stub tracks only the block
     * result.
     */
    @Override public void setCancelled(boolean cancel) { useBlock = cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock; }
}
