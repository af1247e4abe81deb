// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.StandInInventory;

/** A block that holds items. A chest whose data says LEFT/RIGHT shares a DoubleChest with its other half. */
public class Container extends BlockState implements TileStateInventoryHolder, Lockable {
    private final Inventory inventory;
    private DoubleChest pair;
    private String lock;

    public Container(Block block) {
        super(block);
        String type = block.getType().name();
        inventory = new StandInInventory(this, type.equals("HOPPER") ? 5 : type.equals("DISPENSER") || type.equals("DROPPER") ? 9 : 27, null);
    }

    @Override public Inventory getInventory() {
        DoubleChest both = pair();
        return both == null ? inventory : both.getInventory();
    }

    /** Only this block's own slots. */
    public Inventory getSnapshotInventory() { return inventory; }

    /**
     * No code here ever assigns the lock field, so this always returns false. On Paper, a
     * container reports true once a lock has been set on it.
     */
    @Override public boolean isLocked() { return lock != null && !lock.isEmpty(); }

    private DoubleChest pair() {
        if (!(getBlock().getBlockData() instanceof Chest data) || data.getType() == Chest.Type.SINGLE) return pair = null;
        BlockFace f = data.getFacing();
        BlockFace side = switch (f) { case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH; case SOUTH -> BlockFace.WEST; default -> BlockFace.NORTH; };
        Block other = getBlock().getRelative(data.getType() == Chest.Type.LEFT ? side : side.getOppositeFace());
        if (!(other.getState() instanceof Container half) || !(other.getBlockData() instanceof Chest od) || od.getType() == Chest.Type.SINGLE) return pair = null;
        if (pair == null || pair != half.pair) {
            pair = half.pair != null ? half.pair : data.getType() == Chest.Type.LEFT ? new DoubleChest(this, half) : new DoubleChest(half, this);
            half.pair = pair;
        }
        return pair;
    }
}
