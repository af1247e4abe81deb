/*
 * Shows a paginated board of buy orders (WantAd) where the viewer either fills other players'
 * orders from their inventory or cancels their own. open() draws the menu and calls reload().
 * reload() queries the OfferBook off the main thread and puts the result into requests on the
 * viewer's scheduler, but only if no newer reload has started. drawEntry renders each order with
 * how many items the viewer could deliver now and routes clicks to fill() or cancel(). The bottom
 * row switches between all and own orders and starts create(), a chat wizard that asks for a
 * quantity, then a unit price. Every fill, cancel or create ends with another reload().
 */
package net.lorletix.economy.market.gui;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.OfferBook;
import net.lorletix.economy.market.WantAd;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The buy-order board: players post {@link WantAd wants} to buy items, and other players
 * fill them from their inventory. Owners can cancel their own wants from the same view.
 */
public final class RequestsMenu extends PaginatedMenu {

    /**
     * Rows for the current mode; total() and drawEntry() index into it, and it is only replaced
     * inside the reload callback on the viewer's scheduler.
     */
    private final List<WantAd> requests = new ArrayList<>();
    /**
     * When true the board lists the viewer's own orders, uses the "mine" titles and texts, and a
     * click cancels instead of fills.
     */
    private boolean mine;
    private String filter = "";
    /** Bumped by each reload(); only the result of the latest reload is applied. */
    private int generation;

    public RequestsMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
    }

    /**
     * Fluent setter meant to be chained before open(), so the first title() and reload() already
     * use the chosen mode.
     */
    public RequestsMenu mine(boolean mine) {
        this.mine = mine;
        return this;
    }

    @Override
    public void open() {
        // The menu opens with whatever requests currently holds; the query result redraws it later
        // through refresh().
        super.open();
        reload();
    }

    private void reload() {
        String uuid = viewer.getUniqueId().toString();
        OfferBook offers = core.market().offers();
        // Two quick reloads get gen 1 and gen 2; when the first query returns, generation is
        // already 2, so its list is thrown away.
        int gen = ++generation;
        // Mode and query are copied into locals so the async lambda never reads the fields from
        // another thread.
        boolean showMine = mine;
        String query = filter;
        // The query runs off the main thread. The result is applied and redrawn on the viewer's
        // own scheduler. mine is read when reload() is called, and older results are dropped.
        core.scheduler().async(() -> {
            // Own mode ignores the query; the open-requests query is passed the filter string as
            // it was when reload() was called.
            List<WantAd> list = showMine ? offers.wantsOf(uuid) : offers.openRequests(query);
            core.scheduler().entity(viewer, () -> {
                if (gen != generation) {
                    return;
                }
                // Clearing before adding replaces the rows rather than appending to the previous
                // result.
                requests.clear();
                requests.addAll(list);
                refresh();
            });
        });
    }

    @Override
    protected Component title() {
        return pageTitle(mine ? "market.requests-mine-title" : "market.requests-title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return requests.size();
    }

    @Override
    protected void drawEmpty() {
        set(rows() * 9 / 2 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text(mine ? "market.requests-mine-empty" : "market.requests-empty"))
                .lore(lore(mine ? "market.requests-mine-empty-lore" : "market.requests-empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        WantAd want = requests.get(index);
        Currency currency = core.currencies().get(want.currency());
        Locale lc = core.messages().locale(viewer);
        // How many of the wanted item this viewer could deliver right now.
        int held = Items.count(viewer.getInventory(), want.item());
        // Deliverable amount is capped by what is still wanted: holding 40 of an order with 25
        // left gives 25; holding 0 gives 0 and the "cannot fill" lore.
        int capacity = Math.min(held, want.remaining());
        List<Component> lore = new ArrayList<>(lore("market.request-lore",
                "player", want.ownerName(),
                "unit", currency.format(want.unitPrice(), lc),
                "wanted", String.valueOf(want.wanted()),
                "left", String.valueOf(want.remaining()),
                "total", currency.format(want.remainingValue(), lc),
                "time", TimeUtil.compact(Duration.ofMillis(want.millisLeft()))));

        if (mine) {
            lore.addAll(lore("market.request-mine-actions"));
        } else if (capacity > 0) {
            lore.addAll(lore("market.request-can-fill",
                    "count", String.valueOf(capacity),
                    "paid", currency.format(want.unitPrice().multiply(
                            BigDecimal.valueOf(capacity)), lc)));
        } else {
            lore.addAll(lore("market.request-cannot-fill"));
        }

        ItemStack display = want.item().clone();
        // The icon's stack size mirrors the remaining amount, clamped to 1..64: 0 left shows 1,
        // 200 left shows 64.
        display.setAmount(Math.max(1, Math.min(64, want.remaining())));
        set(slot, ItemBuilder.copy(display)
                        .name(text("market.request-title", "item", want.display(),
                                "left", String.valueOf(want.remaining())))
                        .lore(lore).glow(!mine && capacity > 0).hideAll().build(),
                event -> {
                    click();
                    if (mine) {
                        cancel(want, currency, lc);
                    } else if (capacity <= 0) {
                        error();
                    } else {
                        // A shift-click delivers everything the viewer can; a plain click is
                        // capped at one stack, e.g. capacity 100 with a max stack of 64 delivers
                        // 64.
                        fill(want, event.isShiftClick() ? capacity
                                : Math.min(capacity, want.item().getMaxStackSize()));
                    }
                });
    }

    private void fill(WantAd want, int amount) {
        // The OfferBook does the actual exchange; this method only turns its Result into sounds
        // and a message.
        OfferBook.Result res = core.market().offers().fill(viewer, want, amount);
        Currency currency = core.currencies().get(want.currency());
        Locale lc = core.messages().locale(viewer);
        if (res.ok()) {
            bigSuccess();
            core.messages().send(viewer, "market.request-sold", "count", String.valueOf(res.count()),
                    "item", want.display(), "amount", currency.format(res.amount(), lc));
        } else {
            error();
            // Each known failure outcome maps to its own message key; any other outcome gets the
            // generic failure text.
            core.messages().send(viewer, switch (res.outcome()) {
                case NO_ITEMS -> "market.request-no-items";
                case TAKEN -> "market.request-taken";
                case OWN_LISTING -> "market.request-own";
                case CREATIVE -> "common.creative-blocked";
                case NOT_ENOUGH_MONEY -> "market.request-buyer-broke";
                default -> "common.operation-failed";
            });
        }
        // The list is reloaded after success and failure alike, since either can mean the order
        // changed or vanished.
        reload();
    }

    private void cancel(WantAd want, Currency currency, Locale lc) {
        // The confirm screen replaces this menu; both the confirm and the deny path bring the
        // viewer back with openLater(this).
        openLater(new ConfirmMenu(core, viewer,
                text("market.request-cancel-confirm", "item", want.display()),
                lore("market.request-cancel-lore", "total",
                        currency.format(want.remainingValue(), lc)),
                () -> {
                    OfferBook.Result res = core.market().offers().cancelRequest(want);
                    if (res.ok()) {
                        success();
                        core.messages().send(viewer, "market.request-cancelled",
                                "total", currency.format(res.amount(), lc));
                    } else {
                        error();
                    }
                    openLater(this);
                    // Reload after reopening so the cancelled order drops off the list.
                    reload();
                },
                () -> openLater(this)));
    }

    @Override
    protected void decorate() {
        // The first slot of the bottom row, 45 with six rows; the buttons sit at 47, 48 and 51.
        int row = (rows() - 1) * 9;
        set(row + 2, ItemBuilder.of(mine ? Material.COMPASS : Material.PLAYER_HEAD)
                .skullOwner(mine ? null : viewer)
                .name(text(mine ? "market.requests-switch-all" : "market.requests-switch-mine"))
                .lore(lore("market.requests-switch-lore")).hideAll().build(), event -> {
            mine = !mine;
            // The page resets because the other mode's list can be shorter than the current page
            // offset.
            page = 0;
            // The old mode's rows are dropped at once so they are not drawn under the new title
            // before the query returns.
            requests.clear();
            click();
            // reload() also bumps generation, so a query still running for the previous mode is
            // discarded.
            reload();
            // title() reads mine, so the view is reopened after the flip.
            reopen();
        });
        set(row + 3, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("market.request-new-title"))
                .lore(lore("market.request-new-lore", "max",
                        String.valueOf(core.market().offers().maxWants()))).hideAll().build(),
                event -> {
                    click();
                    create();
                });
        set(row + 6, ItemBuilder.of(Material.BOOK)
                .name(text("market.requests-help-title"))
                .lore(lore("market.requests-help-lore")).hideAll().build());
    }

    /** Two-prompt wizard for a new buy order of the held item: quantity first, then unit price. */
    private void create() {
        ItemStack item = viewer.getInventory().getItemInMainHand();
        // Orders are created for the item in the main hand; an empty hand stops here with a hint.
        if (item == null || item.getType().isAir()) {
            error();
            core.messages().send(viewer, "market.request-hold-item");
            return;
        }
        Currency primary = core.currencies().primary();
        String account = viewer.getUniqueId().toString();
        String promptAmount = core.messages().plain(
                text("market.request-ask-amount", "item", Items.name(item)));
        core.input().request(viewer, promptAmount, answer -> {
            int wanted;
            try {
                // Text that is not a number becomes 0, so "12x", "0" and "-5" all end in the same
                // invalid-number message below.
                wanted = Integer.parseInt(answer.trim());
            } catch (NumberFormatException ex) {
                wanted = 0;
            }
            if (wanted <= 0) {
                error();
                core.messages().send(viewer, "common.invalid-number", "value", answer);
                openLater(this);
                return;
            }
            // Effectively final copy so the nested price callback can capture it.
            int finalWanted = wanted;
            String promptPrice = core.messages().plain(
                    text("market.request-ask-price", "item", Items.name(item),
                            "count", String.valueOf(finalWanted)));
            core.input().requestAmount(viewer, promptPrice,
                    core.economy().available(account, primary.id()), unitPrice -> {
                        OfferBook.Result res = core.market().offers()
                                .request(viewer, item, finalWanted, unitPrice, 0L);
                        Locale lc = core.messages().locale(viewer);
                        if (res.ok()) {
                            bigSuccess();
                            core.messages().send(viewer, "market.request-created",
                                    "count", String.valueOf(finalWanted),
                                    "item", Items.name(item),
                                    "total", primary.format(res.amount(), lc));
                        } else {
                            error();
                            // Every failure key gets the same missing/max/min placeholders; each
                            // message uses only the ones it needs.
                            core.messages().send(viewer, switch (res.outcome()) {
                                case NOT_ENOUGH_MONEY -> "market.request-cannot-afford";
                                case TOO_MANY -> "market.request-too-many";
                                case TOO_LOW -> "market.price-too-low";
                                case DISABLED -> "market.disabled";
                                default -> "common.operation-failed";
                            }, "missing", primary.format(res.amount(), lc),
                                    "max", String.valueOf(core.market().offers().maxWants()),
                                    "min", primary.format(core.market().minPrice(), lc));
                        }
                        // The menu is reopened and reloaded on success and failure, so a new order
                        // shows up in the list.
                        openLater(this);
                        reload();
                    }, () -> openLater(this));
        }, () -> openLater(this));
    }
}
