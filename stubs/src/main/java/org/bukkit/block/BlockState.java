// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    /** The state class a block of this type has. */
    static BlockState of(Block block) {
        String name = block.getType().name();
        if (name.endsWith("SHULKER_BOX")) return new ShulkerBox(block);
        if (name.endsWith("CHEST") && !name.equals("ENDER_CHEST") || name.equals("BARREL") || name.equals("HOPPER")
                || name.equals("DISPENSER") || name.equals("DROPPER")) return new Container(block);
        if (name.endsWith("SIGN")) return new Sign(block);
        return new BlockState(block);
    }

    public Block getBlock() { return block; }
    public Material getType() { return block.getType(); }
}
