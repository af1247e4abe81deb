// Stand-in for the Paper API (no registry serves it): a player's inventory.
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hot bar), four armour slots and the off hand, as in Paper. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private int held;

    public StandInPlayerInventory(InventoryHolder holder) { super(holder, 41, 36, null); }

    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    /** The live stack in a hand, or an air stack when it is empty. */
    @Override public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slot == EquipmentSlot.HAND ? held : 40);
        return item == null ? ItemStack.empty() : item;
    }

    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
