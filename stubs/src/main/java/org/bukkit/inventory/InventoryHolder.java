// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
