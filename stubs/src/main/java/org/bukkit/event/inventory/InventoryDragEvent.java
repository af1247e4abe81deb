// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /** newItems: raw slot to the stack it would hold after the drag. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) { this.view = view; this.newItems = newItems; }

    public Inventory getInventory() { return view.getTopInventory(); }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
