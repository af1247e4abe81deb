// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** One block position; it holds the type, its block data and its (live) state. */
public class Block {
    private final World world;
    private final int x, y, z;
    private BlockData data = BlockData.of(Material.AIR);
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data; }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public BlockState getState() { return state; }
    public BlockState getState(boolean snapshot) { return state; }
    public boolean isEmpty() { return getType().isAir(); }

    /** Drops the block as an item (and a container's contents), then sets air. */
    public boolean breakNaturally() {
        if (isEmpty()) return false;
        Location at = getLocation().add(0.5, 0.5, 0.5);
        if (state instanceof Container c) for (ItemStack item : c.getSnapshotInventory().getContents()) if (item != null && !item.isEmpty()) world.dropItemNaturally(at, item);
        Material drop = Material.matchMaterial(getType().name().replace("WALL_", ""));
        if (drop != null) world.dropItemNaturally(at, new ItemStack(drop));
        setType(Material.AIR);
        return true;
    }

    /** Sets the type with fresh block data and state (container contents are dropped). */
    public void setType(Material type) { setBlockData(BlockData.of(type)); }

    public void setBlockData(BlockData data) {
        boolean same = data.getMaterial() == getType();
        this.data = data;
        if (!same) state = BlockState.of(this);
    }

    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
