// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    void setHeldItemSlot(int slot);
}
