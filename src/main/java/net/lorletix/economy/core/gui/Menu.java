package net.lorletix.economy.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Represents one Bukkit inventory for one player.
 *
 * <p>Subclasses build layouts in {@link #build()} and use {@link #set(int, ItemStack, java.util.function.Consumer)}
 * to register callbacks. Item movement is rejected by default.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final EconomyCore core;
    protected final Player viewer;
    /**
     * Keyed by raw slot. set() only accepts slots of this inventory, so clicks in the player's own
     * inventory find no handler.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    /**
     * One timestamp for the whole menu, so the throttle applies across all buttons.
     */
    private long lastClick;
    private Menu parent;

    protected Menu(EconomyCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    /**
     * Fills slots and registers click handlers; reruns on {@link #refresh()}.
     */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            // Size is clamped to 9..54, e.g. rows() 0 gives 9 and rows() 7 gives 54. Title and
            // size are fixed once created, and only reopen() picks up new ones.
            inventory = Bukkit.createInventory(this, Math.max(9, Math.min(54, rows() * 9)), title());
        }
        return inventory;
    }

    /**
     * Links this menu to back navigation and returns it for fluent construction.
     */
    public Menu parent(Menu value) {
        this.parent = value;
        return this;
    }

    /**
     * Returns the parent menu registered by {@link #parent(Menu)}.
     */
    public Menu parent() {
        return parent;
    }

    public void open() {
        getInventory();
        // Handlers are cleared before the rebuild so callbacks from the previous layout do not
        // survive on slots left empty.
        handlers.clear();
        inventory.clear();
        build();
        // Opened after build so the viewer never sees an empty inventory.
        viewer.openInventory(inventory);
    }

    /**
     * Rebuilds the current inventory in place (same title/size).
     */
    public void refresh() {
        // Refreshing before the first open simply opens the menu.
        if (inventory == null) {
            open();
            return;
        }
        handlers.clear();
        inventory.clear();
        build();
    }

    /**
     * Recreates the inventory with a new size/title and opens it.
     */
    public void reopen() {
        // Dropping the inventory makes getInventory create a new one from the current rows() and
        // title().
        inventory = null;
        open();
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        // An out-of-range slot is ignored without an error, and its handler is not registered.
        if (slot < 0 || slot >= getInventory().getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (onClick != null) {
            handlers.put(slot, onClick);
        } else {
            // Setting a slot without a handler removes any handler left there earlier.
            handlers.remove(slot);
        }
    }

    protected void fillEmpty(ItemStack item) {
        if (item == null) {
            return;
        }
        Inventory inv = getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            // Only empty slots are filled, so call this after placing the real items.
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, item);
            }
        }
    }

    /**
     * Decorates the empty border slots with inert panes.
     */
    protected void frame(Material material) {
        ItemStack pane = ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
        for (int slot : Slots.border(rows())) {
            // Occupied slots are skipped, and the panes get no click handler.
            if (getInventory().getItem(slot) == null) {
                inventory.setItem(slot, pane);
            }
        }
    }

    // Text rendered in the viewer's language.

    protected Component text(String key, Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    protected List<Component> lore(String key, Object... placeholders) {
        return core.messages().renderLines(viewer, key, placeholders);
    }

    /**
     * Parses MiniMessage with placeholders, for dynamic lore composed in Java.
     */
    protected Component mini(String raw, Object... placeholders) {
        return core.messages().parse(raw, placeholders);
    }

    /**
     * Item movement is rejected by default.
     */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /**
     * Vanilla hotbar-swap into any slot is denied by default; opt in only if a menu truly needs it.
     */
    public boolean allowsExternalInsert() {
        return false;
    }

    /**
     * Receives clicks outside the menu's own slots.
     */
    protected void onOutsideClick(InventoryClickEvent event) {
    }

    public final void handleOutsideClick(InventoryClickEvent event) {
        onOutsideClick(event);
    }

    public final void handleClick(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler == null) {
            return;
        }
        // 100ms throttle against rapid double-clicks.
        long now = System.currentTimeMillis();
        // A click on any button within 100 ms of the last handled click is dropped.
        if (now - lastClick < 100) {
            return;
        }
        lastClick = now;
        handler.accept(event);
    }

    public void onClose() {
    }

    public Player viewer() {
        return viewer;
    }

    /**
     * Closes the viewer inventory on their entity/region thread.
     */
    protected void close() {
        // Scheduled on the viewer's entity thread, so the inventory may still be open when this
        // returns.
        core.scheduler().entity(viewer, viewer::closeInventory);
    }

    /**
     * Reopens the parent menu, or closes when the menu is a root.
     */
    protected void back() {
        if (parent != null) {
            // The parent is reopened on the next tick, outside the current click event.
            openLater(parent);
        } else {
            close();
        }
    }

    /**
     * Opens another menu on the next tick, outside the current click event.
     */
    protected void openLater(Menu menu) {
        core.scheduler().entityLater(viewer, menu::open, 1L);
    }

    // Configurable sounds with built-in fallbacks.

    protected void click() {
        play(core.settings().soundClick(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    protected void success() {
        play(core.settings().soundSuccess(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
    }

    protected void bigSuccess() {
        play(core.settings().soundBigPurchase(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
    }

    protected void error() {
        play(core.settings().soundError(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }

    private void play(String configured, Sound fallback, float volume, float pitch) {
        Sound sound = MessageService.soundOf(configured);
        // A configured name that resolves to no sound falls back to the built-in one.
        viewer.playSound(viewer.getLocation(), sound == null ? fallback : sound, volume, pitch);
    }
}
