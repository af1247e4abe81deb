// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    boolean containsAtLeast(ItemStack item, int amount);
    int firstEmpty();
    void clear();
    InventoryHolder getHolder();
}
