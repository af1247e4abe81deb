/*
 * Builds a market listing from one item the player places in a fixed slot, plus price, kind,
 * duration, buy-now price and auto-relist settings. pending mirrors that slot: act() and load()
 * read it back with sync() before acting, and build() writes it back so a redraw keeps the item in
 * place. awaitingInput spans chat prompts and confirm screens, which close this inventory; while
 * it is set the slot is locked and onClose() does nothing. open() registers settle as a custody
 * callback that moves a leftover item into the owner's market claims. A normal close returns the
 * item and releases that custody. The price hint is computed asynchronously and applied only if
 * the item's key still matches.
 */
package net.lorletix.economy.market.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Listing menu: the player places the item in a dedicated slot, picks price, kind (fixed price
 * or auction), duration and auto-relist, and confirms. A price hint for the item is shown and
 * can be applied with one click. Optionally the whole inventory can be listed as one bundle.
 */
public final class SellMenu extends Menu {

    /**
     * 22 is row 2, column 4 of the 5-row grid, the centre slot.
     */
    private static final int ITEM_SLOT = 22;
    /**
     * Choices cycled by the duration button; durationIndex points into this array, and the chosen
     * value is passed as milliseconds to the market.
     */
    private static final long[] DURATIONS = {
            Duration.ofHours(1).toMillis(), Duration.ofHours(6).toMillis(),
            Duration.ofHours(12).toMillis(), Duration.ofDays(1).toMillis(),
            Duration.ofDays(2).toMillis(), Duration.ofDays(7).toMillis()};

    /**
     * Copy of the item last read from the slot, or null when the slot was empty.
     */
    private ItemStack pending;
    /**
     * Set while the viewer answers a chat prompt or a confirm screen; item movement is blocked
     * and close handling is skipped meanwhile.
     */
    private boolean awaitingInput;
    // Item key the current hint was loaded for.
    private String hintKey;
    /**
     * Null while loading or when no item is placed; a non-null hint always belongs to the item
     * identified by hintKey.
     */
    private MarketService.PriceHint hint;
    /**
     * Fixed price for BIN, start price for an auction; zero means unset and keeps the confirm
     * button red.
     */
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Only sent for auctions; zero is shown as "off".
     */
    private BigDecimal binPrice = BigDecimal.ZERO;
    private Listing.Kind kind = Listing.Kind.BIN;
    private int durationIndex = 4; // 2d
    private boolean autoRelist;

    public SellMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
    }

    @Override
    protected Component title() {
        return text("market.sell-menu-title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    /**
     * Only the item slot accepts clicks that move items, and not while a prompt or confirm screen
     * is pending.
     */
    @Override
    public boolean allowsItemMovement(int rawSlot) {
        return rawSlot == ITEM_SLOT && !awaitingInput;
    }

    @Override
    public boolean allowsExternalInsert() {
        return !awaitingInput;
    }

    /**
     * A single Runnable instance, so open() and onClose() pass the same reference to custody and
     * releaseCustody.
     */
    private final Runnable settle = this::settleOnLeave;

    @Override
    public void open() {
        super.open();
        core.custody(viewer.getUniqueId(), settle);
    }

    /** Custody callback: moves whatever sits in the item slot to the owner's market claims. */
    private void settleOnLeave() {
        // The slot is read directly, since pending may be older than the last change the player
        // made.
        ItemStack live = getInventory().getItem(ITEM_SLOT);
        // Prefers the live slot. When the slot reads empty during a prompt, it falls back to the
        // last synced copy.
        ItemStack take = live != null && live.getType() != Material.AIR ? live.clone()
                : awaitingInput ? pending : null;
        // Both the field and the slot are cleared so a later onClose() finds nothing to return a
        // second time.
        pending = null;
        getInventory().setItem(ITEM_SLOT, null);
        // The market service is checked for null before the item is handed over as a claim.
        if (take != null && core.market() != null) {
            core.market().claim(viewer.getUniqueId().toString(), take, "sell-menu:closed");
        }
    }

    @Override
    protected void build() {
        Currency currency = core.currencies().primary();
        Locale lc = core.messages().locale(viewer);
        if (pending != null) {
            // Because build() writes pending back, sync() must run before any refresh; otherwise a
            // change made to the slot since the last sync is overwritten.
            getInventory().setItem(ITEM_SLOT, pending.clone());   // never refresh the item away
        }
        ItemStack item = pending;

        // Info card.
        set(4, ItemBuilder.of(Material.NAME_TAG).name(text("market.sell-slot-empty"))
                .lore(lore("market.sell-slot-empty-lore")).hideAll().build());

        if (item != null) {
            String key = Items.key(item);
            if (hint == null || !key.equals(hintKey)) {
                hintKey = key;
                hint = null;
                // hintKey is set before loading so the async callback recognises its own result; a
                // different item restarts loading.
                load(item);
            }

            // Price hint.
            List<Component> hintLore = new ArrayList<>();
            if (hint == null) {
                hintLore.add(text("common.loading"));
            } else if (hint.samples() > 0) {
                // Market data wins over the shop price: a median of 3.20 for a stack of 16 shows a
                // total of 51.20.
                hintLore.addAll(lore("market.hint-lore",
                        "median", currency.format(hint.median(), lc),
                        "low", currency.format(hint.low(), lc),
                        "high", currency.format(hint.high(), lc),
                        "samples", String.valueOf(hint.samples()),
                        "total", currency.format(hint.median().multiply(
                                BigDecimal.valueOf(item.getAmount())), lc)));
            } else if (hint.shopPrice() != null && hint.shopPrice().signum() > 0) {
                hintLore.addAll(lore("market.hint-shop",
                        "shop", currency.format(hint.shopPrice(), lc),
                        "total", currency.format(hint.shopPrice().multiply(
                                BigDecimal.valueOf(item.getAmount())), lc)));
            } else {
                hintLore.addAll(lore("market.hint-none"));
            }
            set(20, ItemBuilder.of(hint == null ? Material.CLOCK : Material.COMPARATOR)
                    .name(text("market.hint-title")).lore(hintLore).hideAll().build(), event -> act(() -> {
                // The hint is applied only if it is known and still belongs to the item now in the
                // slot; otherwise the click only plays an error sound.
                if (pending != null && hint != null && hint.known()
                        && Items.key(pending).equals(hintKey)) {
                    // The suggestion is scaled to the current pending stack size.
                    price = currency.round(hint.suggestion()
                            .multiply(BigDecimal.valueOf(pending.getAmount())));
                    success();
                    refresh();
                } else {
                    error();
                }
            }));
        }

        // Kind (BIN / auction), price, duration, auto-relist, bundle.
        set(29, ItemBuilder.of(Material.GOLD_INGOT)
                .name(text(kind == Listing.Kind.AUCTION ? "market.sell-start-price"
                        : "market.sell-price", "price", currency.format(price, lc)))
                .lore(lore("market.sell-price-lore")).hideAll().build(), event -> act(() -> askPrice(false, currency)));
        set(30, ItemBuilder.of(kind == Listing.Kind.AUCTION ? Material.EXPERIENCE_BOTTLE
                        : Material.EMERALD)
                .name(text(kind == Listing.Kind.AUCTION ? "market.sell-kind-auction"
                        : "market.sell-kind-bin")).lore(lore("market.sell-kind-lore")).hideAll().build(),
                event -> act(() -> {
                    // Switching kind keeps price; it becomes the start price for an auction.
                    kind = kind == Listing.Kind.BIN ? Listing.Kind.AUCTION : Listing.Kind.BIN;
                    click();
                    refresh();
                }));
        set(31, ItemBuilder.of(Material.CLOCK)
                .name(text("market.sell-duration", "time",
                        TimeUtil.compact(Duration.ofMillis(DURATIONS[durationIndex]))))
                .lore(lore("market.sell-duration-lore")).hideAll().build(), event -> act(() -> {
            // Wraps from the last entry (7 days) back to the first (1 hour).
            durationIndex = (durationIndex + 1) % DURATIONS.length;
            click();
            refresh();
        }));
        // The buy-now button exists only for auctions; a binPrice set before switching back to BIN
        // is simply not sent.
        if (kind == Listing.Kind.AUCTION) {
            set(32, ItemBuilder.of(Material.DIAMOND)
                    .name(text("market.sell-buynow", "price",
                            binPrice.signum() > 0 ? currency.format(binPrice, lc)
                                    : core.messages().plain(text("market.sell-buynow-off"))))
                    .lore(lore("market.sell-buynow-lore")).hideAll().build(), event -> act(() -> askPrice(true, currency)));
        }
        set(33, ItemBuilder.of(autoRelist ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(text(autoRelist ? "market.sell-relist-on" : "market.sell-relist-off"))
                .lore(lore("market.sell-relist-lore")).hideAll().build(), event -> act(() -> {
            autoRelist = !autoRelist;
            click();
            refresh();
        }));
        if (core.market().bundlesEnabled()) {
            set(24, ItemBuilder.of(Material.SHULKER_BOX)
                    .name(text("market.sell-bundle"))
                    .lore(lore("market.sell-bundle-lore",
                            "count", String.valueOf(inventoryStacks().size()))).hideAll().build(),
                    event -> act(() -> confirmBundle(currency, lc)));
        }

        // Confirm.
        boolean ready = item != null && price.signum() > 0;
        // Fee preview is price × percent / 100 at 6 decimals, HALF_UP, then rounded by the
        // currency; a price of 250 at 2 percent gives 5.
        BigDecimal fee = currency.round(price
                .multiply(BigDecimal.valueOf(core.market().listingFeePercent()))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        set(40, ItemBuilder.of(ready ? Material.LIME_CONCRETE : Material.RED_STAINED_GLASS)
                .name(text(ready ? "market.sell-confirm" : "market.sell-incomplete"))
                .lore(lore("market.sell-confirm-lore",
                        "fee", currency.format(fee, lc),
                        "tax", String.valueOf(core.market().saleTaxPercent()),
                        "slots", String.valueOf(core.market().slotsOf(viewer)),
                        "used", String.valueOf(core.market().countOf(viewer.getUniqueId().toString()))))
                .hideAll().build(), event -> act(this::submit));
        set(44, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(),
                event -> act(() -> {
                    click();
                    back();
                }));

        ItemStack pane = ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build();
        // Only empty slots get the filler pane, so the buttons placed above stay, and the item
        // slot is left open.
        for (int i = 0; i < getInventory().getSize(); i++) {
            if (i != ITEM_SLOT && getInventory().getItem(i) == null) {
                getInventory().setItem(i, pane);
            }
        }
    }

    /** Computes the price hint off the main thread and applies it back on the viewer's thread. */
    private void load(ItemStack item) {
        // A snapshot is used so the async task never reads the live stack.
        ItemStack ref = item.clone();
        String key = Items.key(ref);
        core.scheduler().async(() -> {
            MarketService.PriceHint loaded = core.market().priceHint(ref);
            core.scheduler().entity(viewer, () -> {
                // A result for an item that is no longer in the slot is dropped.
                if (!key.equals(hintKey)) {
                    return;
                }
                hint = loaded;
                // Sync first so the following redraw does not put back a stale pending item.
                sync();
                refresh();
            });
        });
    }

    /** Reads back the item slot before handling a button click. */
    private void act(Runnable action) {
        // Buttons act on the item that is in the slot now, not on the one seen at the last redraw.
        sync();
        action.run();
    }

    /** Read back the slot - the real inventory is the source of truth while the menu is open. */
    private void sync() {
        ItemStack live = getInventory().getItem(ITEM_SLOT);
        // An empty slot clears the hint as well, so the next item starts a fresh load.
        pending = live != null && live.getType() != Material.AIR ? live.clone() : null;
        if (pending == null) {
            hint = null;
            hintKey = null;
        }
    }

    /** Copies of the non-empty stacks in the viewer's storage contents. */
    private List<ItemStack> inventoryStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        // Storage contents cover the main inventory grid only, so armour and the offhand are not
        // bundled.
        for (ItemStack stack : viewer.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR) {
                stacks.add(stack.clone());
            }
        }
        return stacks;
    }

    /** Asks in chat for the price or the buy-now price. */
    private void askPrice(boolean buyNow, Currency currency) {
        click();
        String promptText = core.messages().plain(text(buyNow ? "market.ask-buynow" : "market.ask-price"));
        // The current value is offered as the prefilled answer, in plain notation without
        // exponent.
        prompt(promptText, (buyNow ? binPrice : price).toPlainString(), answer -> {
            BigDecimal value = NumberUtil.parseAmount(answer, null);
            // Unparsable and negative input are rejected; zero is accepted and leaves the price
            // unset or turns buy-now off.
            if (value != null && value.signum() >= 0) {
                if (buyNow) {
                    binPrice = currency.round(value);
                } else {
                    price = currency.round(value);
                }
            } else {
                core.messages().send(viewer, "common.invalid-number", "value", answer);
            }
        });
    }

    /** Hands the viewer to chat input for one answer, then reopens this menu. */
    private void prompt(String promptText, String initial, Consumer<String> onAnswer) {
        // The chat prompt closes the menu, so the flag is set first to keep onClose() from
        // returning the item.
        awaitingInput = true;
        core.input().request(viewer, promptText, initial, answer -> {
            awaitingInput = false;
            onAnswer.accept(answer);
            // Both the answer and the cancel path clear the flag and reopen the menu; the redraw
            // then shows the new value.
            openLater(this);
        }, () -> {
            awaitingInput = false;
            openLater(this);
        });
    }

    /** Checks the listing permission for the chosen kind. */
    private boolean mayList() {
        // Auctions and fixed-price sales are checked against different permission nodes.
        String node = kind == Listing.Kind.AUCTION ? "shadoweconomy.market.auction" : "shadoweconomy.market.sell";
        if (viewer.hasPermission(node)) {
            return true;
        }
        error();
        core.messages().send(viewer, "command.no-permission", "perm", node);
        return false;
    }

    private void submit() {
        // Listing requires an item in the slot and a price above zero.
        if (pending == null || price.signum() <= 0) {
            error();
            core.messages().send(viewer, "market.sell-incomplete-hint");
            return;
        }
        if (!mayList()) {
            return;
        }
        // Commit the item as a listing; the slot empties only on success.
        ItemStack item = pending.clone();
        MarketService.Result result = core.market().list(viewer, item, price, kind,
                DURATIONS[durationIndex], kind == Listing.Kind.AUCTION ? binPrice : null, autoRelist);
        // On failure the item stays in the slot so the player can adjust and retry.
        if (!result.ok()) {
            error();
            MarketFeedback.report(core, viewer, result.listing(), result);
            return;
        }
        // Field and slot are cleared together, so neither onClose() nor the custody callback can
        // return the listed item.
        pending = null;
        getInventory().setItem(ITEM_SLOT, null);
        bigSuccess();
        Currency currency = core.currencies().get(result.listing().currency());
        Locale lc = core.messages().locale(viewer);
        core.messages().send(viewer, kind == Listing.Kind.AUCTION ? "market.listed-auction" : "market.listed",
                "item", Items.name(item), "amount", String.valueOf(item.getAmount()),
                "price", currency.format(price, lc),
                "fee", currency.format(result.amount(), lc),
                "time", TimeUtil.compact(Duration.ofMillis(result.listing().millisLeft())),
                "id", String.valueOf(result.listing().id()));
        // Only the prices reset; kind, duration and auto-relist carry over to the next listing.
        price = BigDecimal.ZERO;
        binPrice = BigDecimal.ZERO;
        refresh();
    }

    /** Lists the viewer's whole inventory as one bundle, after a confirmation screen. */
    private void confirmBundle(Currency currency, Locale lc) {
        // The stack list is taken now and passed unchanged to createBundle when confirmed; the
        // bundle price is the same price field.
        List<ItemStack> stacks = inventoryStacks();
        if (stacks.isEmpty() || price.signum() <= 0) {
            error();
            core.messages().send(viewer, "market.sell-bundle-hint");
            return;
        }
        if (!mayList()) {
            return;
        }
        click();
        awaitingInput = true;   // opening the confirm screen closes this menu
        openLater(new ConfirmMenu(core, viewer,
                text("market.sell-bundle-confirm"),
                lore("market.sell-bundle-confirm-lore",
                        "count", String.valueOf(stacks.size()),
                        "price", currency.format(price, lc)),
                () -> {
                    // Cleared before the market call on confirm and on deny alike, so the reopened
                    // menu is usable again.
                    awaitingInput = false;
                    MarketService.Result result = core.market().createBundle(viewer, stacks, price,
                            kind, DURATIONS[durationIndex],
                            kind == Listing.Kind.AUCTION ? binPrice : null);
                    if (result.ok()) {
                        bigSuccess();
                        core.messages().send(viewer, "market.bundle-listed",
                                "count", String.valueOf(stacks.size()),
                                "price", currency.format(price, lc));
                    } else {
                        error();
                        MarketFeedback.report(core, viewer, result.listing(), result);
                    }
                    openLater(this);
                },
                () -> {
                    awaitingInput = false;
                    openLater(this);
                }));
    }

    @Override
    public void onClose() {
        if (awaitingInput) {
            return;   // an input round trip is not a walk-away
        }
        // The slot is read once more, since the player may have changed it after the last button
        // click.
        sync();
        if (pending == null) {
            return;
        }
        ItemStack item = pending;
        // The item is taken out of the menu before the hand-back is scheduled.
        pending = null;
        getInventory().setItem(ITEM_SLOT, null);
        String uuid = viewer.getUniqueId().toString();
        // Give the item back on the viewer's thread; otherwise it goes to the market claims.
        core.scheduler().entity(viewer,
                () -> Items.give(viewer, item, item.getAmount()),
                () -> core.market().claim(uuid, item, "sell-menu:closed"));
        // The custody callback registered in open() is released with the same settle reference.
        core.releaseCustody(viewer.getUniqueId(), settle);
    }
}
