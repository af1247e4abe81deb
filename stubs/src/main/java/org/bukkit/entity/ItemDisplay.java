// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, GROUND }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemDisplay(Location at) { super(at); }

    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
