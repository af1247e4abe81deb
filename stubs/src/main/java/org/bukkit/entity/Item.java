// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item on the ground. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at) { super(at); }

    public void setItemStack(ItemStack stack) { this.stack = stack == null ? null : stack.clone(); }
}
