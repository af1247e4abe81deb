// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open view; rawSlot -999 is outside the window. The host applies the move when not cancelled. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this.view = view; this.rawSlot = rawSlot; this.click = click; this.action = action;
    }

    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : view.getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { view.setItem(rawSlot, item); }
    public ItemStack getCursor() { return view.getCursor(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
