/*
 * Builds a four-row control panel for one ChestShop. build() reads prices, discount, bundle, stock
 * and revenue from the shop and service, then places clickable items at fixed slots. Clicks either
 * change the shop through core.chestShops() or hand the player to a text prompt from core.input().
 * Every prompt result, including cancel, reopens this menu with openLater, so the panel is rebuilt
 * with current values. Shift-clicking in the player's own inventory or dropping a cursor item on
 * the item slot both lead to choose(), which checks ownership again before updating the item.
 */
package net.lorletix.economy.chestshop.gui;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.chestshop.ChestShop;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Owner control panel for one chest shop (4 rows).
 *
 * Shift-clicking an item from your own inventory, or dropping one from the
 * cursor onto the item slot, makes it the shop's item.
 */
public final class ChestShopMenu extends Menu {

    /**
     * Slots index a 4×9 inventory, so 13 is the middle of the second row and 31 the middle of the
     * bottom row.
     */
    private static final int SLOT_STATS = 11;
    private static final int SLOT_ITEM = 13;
    private static final int SLOT_CHEST = 15;
    private static final int SLOT_BUY = 19;
    private static final int SLOT_SELL = 21;
    private static final int SLOT_DISCOUNT = 23;
    private static final int SLOT_BUNDLE = 25;
    private static final int SLOT_CLOSE = 31;
    private static final int SLOT_REMOVE = 34;

    /**
     * These are the four corners of a 36-slot inventory: top-left, top-right, bottom-left and
     * bottom-right.
     */
    private static final int[] CORNERS = {0, 8, 27, 35};

    /**
     * The menu holds this shop for its whole life, and every rebuild reads its current state from
     * it.
     */
    private final ChestShop shop;

    public ChestShopMenu(EconomyCore core, Player viewer, ChestShop shop) {
        super(core, viewer);
        this.shop = shop;
    }

    @Override
    protected Component title() {
        return shop.hasItem()
                ? text("chestshop.menu-title", "item", Items.name(shop.item()))
                : text("chestshop.menu-title-new");
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        frame(Material.LIME_STAINED_GLASS_PANE);
        ItemStack corner = ItemBuilder.of(Material.GREEN_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build();
        // The corners are set after frame(), so they replace those four frame slots.
        for (int slot : CORNERS) set(slot, corner);

        Currency currency = core.currencies().get(shop.currency());
        Locale locale = core.messages().locale(viewer);
        // Stock is queried even for admin shops, but there it is replaced by the infinite label.
        int stock = core.chestShops().stock(shop);
        String buy = shop.sells() ? currency.format(shop.buyPrice(), locale) : "-";
        String sell = shop.buys() ? currency.format(shop.sellPrice(), locale) : "-";
        // The discount slot shows both the base buy price and effectiveBuyPrice, so the owner can
        // compare them.
        String effective = shop.sells() ? currency.format(shop.effectiveBuyPrice(), locale) : "-";
        String stockText = shop.admin() ? core.messages().plain(text("chestshop.infinite")) : String.valueOf(stock);
        String discount = String.valueOf(shop.discount());
        String revenue = currency.format(shop.revenue(), locale);
        String traded = String.valueOf(shop.traded());

        // ---- the sold item slot -------------------------------------------
        if (shop.hasItem()) {
            set(SLOT_ITEM, ItemBuilder.copy(shop.item())
                    .amount(Math.max(1, Math.min(64, shop.bundle())))
                    .name(text("chestshop.item-title", "item", Items.name(shop.item())))
                    .lore(lore("chestshop.item-lore",
                            "bundle", String.valueOf(shop.bundle()), "stock", stockText,
                            "buy", buy, "sell", sell, "revenue", revenue, "traded", traded))
                    .build(), this::onItemSlot);
        } else {
            set(SLOT_ITEM, ItemBuilder.of(Material.ITEM_FRAME)
                    .name(text("chestshop.item-slot-empty"))
                    .lore(lore("chestshop.item-slot-empty-lore"))
                    .glow(true).hideAll().build(), this::onItemSlot);
        }

        // ---- stats --------------------------------------------------------
        set(SLOT_STATS, ItemBuilder.of(Material.BOOK)
                .name(text("chestshop.stats-title"))
                .lore(lore("chestshop.stats-lore",
                        "buy", buy, "sell", sell, "discount", discount, "final", effective,
                        "stock", stockText, "revenue", revenue, "traded", traded))
                .hideAll().build());

        // ---- chest --------------------------------------------------------
        set(SLOT_CHEST, ItemBuilder.of(Material.CHEST).name(text("chestshop.open-chest"))
                .lore(lore("chestshop.open-chest-lore")).hideAll().build(), e -> openChest());

        // ---- prices -------------------------------------------------------
        set(SLOT_BUY, ItemBuilder.of(Material.EMERALD).name(text("chestshop.edit-buy"))
                .lore(lore("chestshop.edit-buy-lore", "price", buy)).hideAll().build(), e -> ask(true));
        set(SLOT_SELL, ItemBuilder.of(Material.GOLD_INGOT).name(text("chestshop.edit-sell"))
                .lore(lore("chestshop.edit-sell-lore", "price", sell)).hideAll().build(), e -> ask(false));
        set(SLOT_DISCOUNT, ItemBuilder.of(Material.NAME_TAG).name(text("chestshop.edit-discount"))
                .lore(lore("chestshop.edit-discount-lore", "discount", discount, "price", buy, "final", effective))
                .glow(shop.discount() > 0).hideAll().build(), e -> askDiscount());
        set(SLOT_BUNDLE, ItemBuilder.of(Material.PAPER).name(text("chestshop.edit-bundle"))
                .lore(lore("chestshop.edit-bundle-lore", "bundle", String.valueOf(shop.bundle())))
                .hideAll().build(), e -> askBundle());

        // ---- management ---------------------------------------------------
        set(SLOT_REMOVE, ItemBuilder.of(Material.TNT).name(text("chestshop.remove-title"))
                .lore(lore("chestshop.remove-lore")).hideAll().build(), e -> {
            // The confirm action removes the shop and notifies the viewer, while cancel reopens
            // this menu.
            click();
            openLater(new ConfirmMenu(core, viewer, text("chestshop.remove-confirm"),
                    List.of(mini("<gray>" + (shop.hasItem() ? Items.name(shop.item()) : "-"))),
                    () -> {
                        core.chestShops().remove(shop);
                        core.messages().send(viewer, "chestshop.removed");
                    },
                    () -> openLater(this)));
        });
        set(SLOT_CLOSE, ItemBuilder.of(Material.BARRIER).name(text("common.close")).hideAll().build(), e -> {
            click();
            close();
        });
    }

    @Override
    public boolean allowsExternalInsert() {
        return true;
    }

    /** Let shift-clicks from the player's own inventory pick the item. */
    @Override
    protected void onOutsideClick(InventoryClickEvent event) {
        // Plain clicks in the player's inventory are left alone. Shift-clicks are cancelled, so
        // the item stays in the player's inventory and only its type is copied into the shop.
        if (!event.isShiftClick()) return;
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        // Shift-clicking an empty or air slot does nothing.
        if (clicked == null || clicked.getType().isAir()) return;
        choose(clicked);
    }

    private void onItemSlot(InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        // A cursor item takes priority, and with an empty cursor the click only sends a hint.
        if (cursor != null && !cursor.getType().isAir()) {
            choose(cursor);
            return;
        }
        click();
        core.messages().send(viewer, "chestshop.item-slot-hint");
    }

    private void choose(ItemStack source) {
        // Permission is checked when the click happens, and a failed check only plays error()
        // without reopening.
        if (!canEdit()) {
            error();
            return;
        }
        core.chestShops().updateItem(shop, source);
        success();
        // The item name is read from the shop after updateItem, so it reflects whatever the
        // service stored.
        core.messages().send(viewer, "chestshop.item-set", "item", Items.name(shop.item()));
        // The reopen runs one tick later on the viewer's scheduler, after the current click
        // handling has finished.
        core.scheduler().entityLater(viewer, this::reopen, 1L);
    }

    private boolean canEdit() {
        return shop.isOwner(viewer.getUniqueId()) || viewer.hasPermission("shadoweconomy.chestshop.admin");
    }

    /** Open the shop's real container. */
    private void openChest() {
        click();
        Location location = shop.location();
        // The location may be null or no longer hold a container, and either case plays error().
        if (location != null && location.getBlock().getState() instanceof Container container) {
            // The real inventory opens a tick later, after this menu's click handling.
            core.scheduler().entityLater(viewer, () -> viewer.openInventory(container.getInventory()), 1L);
            return;
        }
        error();
    }

    private void ask(boolean buying) {
        click();
        Currency currency = core.currencies().get(shop.currency());
        String question = core.messages().plain(text(buying ? "chestshop.ask-buy" : "chestshop.ask-sell"));
        BigDecimal current = buying ? shop.buyPrice() : shop.sellPrice();
        // The prompt is prefilled with the current price in plain notation, for example 2.50
        // rather than scientific form.
        core.input().request(viewer, question, current.toPlainString(), raw -> {
            BigDecimal value = NumberUtil.parseAmount(raw, null);
            // Unparseable or negative input is rejected, while zero is accepted.
            if (value == null || value.signum() < 0) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
                openLater(this);
                return;
            }
            // Only one price is non-null and rounded by the currency, with the other passed as
            // null and the bundle as 0. askBundle passes the opposite way, with null prices and a
            // real bundle.
            core.chestShops().updatePrices(shop,
                    buying ? currency.round(value) : null,
                    buying ? null : currency.round(value),
                    0);
            core.messages().send(viewer, "chestshop.updated");
            openLater(this);
        }, () -> openLater(this));
    }

    private void askDiscount() {
        click();
        String question = core.messages().plain(text("chestshop.ask-discount"));
        core.input().request(viewer, question, String.valueOf(shop.discount()), raw -> {
            try {
                // Whitespace and "%" are stripped, so " 15% " parses as 15. Out-of-range values
                // are thrown as NumberFormatException, so they share the invalid-number message.
                int value = Integer.parseInt(raw.trim().replace("%", ""));
                if (value < 0 || value > ChestShop.MAX_DISCOUNT) throw new NumberFormatException();
                core.chestShops().updateDiscount(shop, value);
                // The stored discount is read back after the update, and a value of 0 picks the
                // cleared message.
                core.messages().send(viewer, shop.discount() > 0 ? "chestshop.discount-set" : "chestshop.discount-cleared",
                        "discount", String.valueOf(shop.discount()));
            } catch (NumberFormatException e) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
            }
            openLater(this);
        }, () -> openLater(this));
    }

    private void askBundle() {
        click();
        String question = core.messages().plain(text("chestshop.ask-bundle"));
        core.input().request(viewer, question, String.valueOf(shop.bundle()), raw -> {
            try {
                // Numeric input is clamped rather than rejected, so 1000 becomes 576 and -5
                // becomes 1. Non-numeric text goes to the invalid-number message.
                int bundle = Math.max(1, Math.min(576, Integer.parseInt(raw.trim())));
                core.chestShops().updatePrices(shop, null, null, bundle);
                core.messages().send(viewer, "chestshop.updated");
            } catch (NumberFormatException e) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
            }
            openLater(this);
        }, () -> openLater(this));
    }
}
