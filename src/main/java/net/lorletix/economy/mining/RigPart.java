/*
 * Immutable blueprint for one rig part: the item's appearance (display name, material, model data,
 * lore) and its numeric stats, plus two small derived helpers.
 */
package net.lorletix.economy.mining;

import java.util.List;

import org.bukkit.Material;

/**
 * One part blueprint from the registry, with its item appearance and stats.
 */
public record RigPart(
        String id,
        ComponentType type,
        String display,
        Material material,
        int modelData,
        List<String> lore,
        double hashrate,
        double power,
        double heat,
        double cooling,
        int gpuSlots,
        double efficiency,
        double capacity,
        double durability
) {
    /**
     * Negative configured hashrates count as zero: -5 gives 0, while 12.5 stays 12.5.
     */
    public double effectiveHashrate() {
        return Math.max(0, hashrate);
    }

    public boolean isGpu() {
        return type == ComponentType.GPU;
    }
}
