// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.inventory.StandInPlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new StandInPlayerInventory(this);
    /** The view when no other inventory is open: the 2x2 crafting grid over the player inventory. */
    private final InventoryView crafting = new InventoryView(new StandInInventory(this, 5, null), inventory, this);
    private InventoryView open = crafting;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(Location at, UUID id) { super(at, id); }

    @Override public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return open; }
    public void setItemOnCursor(ItemStack item) { open.setCursor(item); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        open = new InventoryView(top, inventory, this);
        return open;
    }

    /** Closes a non-default view, firing InventoryCloseEvent; then, as on Paper, the cursor item goes back to the inventory (dropped where it does not fit). */
    public void closeInventory() {
        InventoryView was = open;
        if (was != crafting) {
            open = crafting;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
        }
        ItemStack cursor = was.getCursor();
        was.setCursor(null);
        if (!cursor.isEmpty()) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItem(getLocation(), left));
    }
}
