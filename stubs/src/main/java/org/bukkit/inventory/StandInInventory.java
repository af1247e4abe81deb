// Stand-in for the Paper API (no registry serves it): the inventory behind Bukkit.createInventory and containers.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;

/**
 * Slots holding stacks. As in Paper, reads hand out the live stacks (changing one changes the slot),
 * writes store copies, and empty slots read as null.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final int storage;

    public StandInInventory(InventoryHolder holder, int size, Component title) { this(holder, size, size, title); }

    protected StandInInventory(InventoryHolder holder, int size, int storage, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.storage = storage;
        this.title = title == null ? Component.empty() : title;
    }

    public Component title() { return title; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public int getSize() { return slots.length; }

    @Override public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public ItemStack[] getContents() { return read(slots.length); }
    @Override public ItemStack[] getStorageContents() { return read(storage); }

    private ItemStack[] read(int count) {
        ItemStack[] out = new ItemStack[count];
        for (int i = 0; i < count; i++) out[i] = getItem(i);
        return out;
    }

    @Override public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Fills similar stacks first, then empty storage slots; returns what did not fit by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null entries are skipped silently here, whereas Bukkit's inventory rejects a null
            // stack with an IllegalArgumentException.
            if (item == null || item.isEmpty()) continue;
            int max = Math.min(64, item.getMaxStackSize());
            for (int slot = 0; slot < storage && item.getAmount() > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.getAmount() < max && here.isSimilar(item)) {
                    int moved = Math.min(max - here.getAmount(), item.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int slot; item.getAmount() > 0 && (slot = firstEmpty()) >= 0; ) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, item.getAmount()));
                slots[slot] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
            if (item.getAmount() > 0) leftover.put(i, item);
        }
        return leftover;
    }

    /** Takes similar stacks from the storage slots; returns what could not be taken by argument index. */
    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // As in addItem, a null stack is passed over here, where Bukkit throws an
            // IllegalArgumentException instead.
            if (item == null) continue;
            int left = item.getAmount();
            for (int slot = 0; slot < storage && left > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here == null || !here.isSimilar(item)) continue;
                int taken = Math.min(left, here.getAmount());
                here.setAmount(here.getAmount() - taken);
                if (here.getAmount() <= 0) slots[slot] = null;
                left -= taken;
            }
            if (left > 0) {
                item.setAmount(left);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int found = 0;
        for (ItemStack here : getStorageContents()) if (here != null && here.isSimilar(item)) found += here.getAmount();
        return found >= amount;
    }

    @Override public int firstEmpty() {
        for (int i = 0; i < storage; i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override public void clear() { Arrays.fill(slots, null); }
}
