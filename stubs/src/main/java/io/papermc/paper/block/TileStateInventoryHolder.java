// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.block;

import org.bukkit.inventory.InventoryHolder;

/** A block state that holds an inventory (chests, barrels, shulker boxes...). */
public interface TileStateInventoryHolder extends InventoryHolder {
}
