// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;

public class BlockData {
    private final Material material;

    protected BlockData(Material material) { this.material = material; }

    /** Data of the kind a block of this type has, with default values. */
    public static BlockData of(Material type) {
        if (type == Material.CHEST) return new Chest(type);
        if (type.name().endsWith("WALL_SIGN")) return new WallSign(type);
        return new BlockData(type);
    }

    public Material getMaterial() { return material; }
}
