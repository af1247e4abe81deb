// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.StandInInventory;

/** Two chest halves with one 54-slot inventory (the halves' own items are copied in when they join). */
public class DoubleChest implements InventoryHolder {
    private final Inventory inventory = new StandInInventory(this, 54, null);

    public DoubleChest(Container left, Container right) {
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, left.getSnapshotInventory().getItem(i));
            inventory.setItem(27 + i, right.getSnapshotInventory().getItem(i));
        }
    }

    @Override public Inventory getInventory() { return inventory; }
}
