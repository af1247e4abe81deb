// Stand-in for the Paper API (no registry serves it): an open screen, the top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Raw slots count the top inventory first, then the player's 27 main slots (inventory slots 9-35)
 * and the hot bar (0-8), as in Paper. The view also holds the item on the cursor.
 */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public int countSlots() { return top.getSize() + 36; }

    /** The inventory a raw slot belongs to, or null outside the view. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 || rawSlot >= countSlots() ? null : rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside the inventory the raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    /** The cursor item, never null (air when empty). */
    public ItemStack getCursor() { return cursor == null || cursor.isEmpty() ? ItemStack.empty() : cursor; }
    public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }
}
