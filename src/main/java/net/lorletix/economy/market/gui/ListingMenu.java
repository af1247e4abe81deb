/*
 * Detail view of one listing in a five-row menu, with the listing icon in the centre, a value
 * panel with price statistics and a sparkline, and recent bids for auctions. Action buttons differ
 * for the seller and for other players. Opening draws at once with loading placeholders, then
 * fetches the price hint, history and bids asynchronously and redraws on the viewer's scheduler.
 * Buttons call the market service, report the result through MarketFeedback, and then refresh, go
 * back, or reopen this menu after a chat amount prompt. A listing that is inactive or no longer
 * found gets a gone marker and a back button in place of the actions.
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
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Bid;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.market.OfferBook;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** One listing, in full: value history, recent bids and every action, in place. */
public final class ListingMenu extends Menu {

    private final Listing listing;
    /**
     * Null until loadDetails completes; build reads it only once loaded is true.
     */
    private MarketService.PriceHint hint;
    /**
     * Empty lists let build run before the fetch returns without null checks.
     */
    private List<BigDecimal> history = List.of();
    private List<Bid> bids = List.of();
    private boolean loaded;

    public ListingMenu(EconomyCore core, Player viewer, Listing listing) {
        super(core, viewer);
        this.listing = listing;
    }

    @Override
    public void open() {
        super.open();
        loadDetails();
    }

    /**
     * Bids are fetched only for auctions; other kinds get an empty list.
     */
    private void loadDetails() {
        core.scheduler().async(() -> {
            MarketService.PriceHint freshHint = core.market().priceHint(listing.item());
            List<BigDecimal> freshHistory = core.market().priceHistory(listing.itemKey());
            List<Bid> freshBids = listing.kind() == Listing.Kind.AUCTION
                    ? core.market().bids(listing.id()) : List.of();
            // All four fields are set together on the viewer's scheduler before the redraw, so
            // build never sees part of a result.
            core.scheduler().entity(viewer, () -> {
                hint = freshHint;
                history = freshHistory;
                bids = freshBids;
                loaded = true;
                refresh();
            });
        });
    }

    @Override protected Component title() {
        return text("market.listing-title", "item", Items.name(listing.item()));
    }
    @Override protected int rows() { return 5; }

    @Override
    protected void build() {
        // Slots 11, 13, 15, 27, 29, 31, 33, 35 and 40 are drawn over this frame.
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Currency currency = core.currencies().get(listing.currency());
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();
        // Comparing the seller id with the viewer's UUID string decides between the seller buttons
        // and the buyer buttons.
        boolean mine = listing.seller().equals(owner);
        boolean auction = listing.kind() == Listing.Kind.AUCTION;
        // Also treats the listing as gone when a fresh lookup by id returns null, which covers
        // listings removed after this object was obtained.
        boolean gone = !listing.active() || core.market().byId(listing.id()) == null;

        // --- the item, centre stage
        set(13, ListingIcon.build(core, viewer, listing, mine));

        // --- value history
        List<Component> valueLore = new ArrayList<>();
        // Before loading finishes, the panel shows only "loading" with a clock icon; after that,
        // it shows a comparator.
        if (!loaded) {
            valueLore.add(text("common.loading"));
        } else if (hint.samples() > 0) {
            valueLore.addAll(lore("market.value-lore",
                    "median", currency.format(hint.median(), locale),
                    "low", currency.format(hint.low(), locale),
                    "high", currency.format(hint.high(), locale),
                    "samples", String.valueOf(hint.samples()),
                    "unit", currency.format(listing.unitPrice(), locale)));
        } else {
            // With no samples, the panel falls back to the shop price, shown as "-" when that
            // price is null or not positive.
            valueLore.addAll(lore("market.value-unknown", "shop",
                    hint.shopPrice() == null || hint.shopPrice().signum() <= 0
                            ? "-" : currency.format(hint.shopPrice(), locale)));
        }
        // A sparkline needs at least two points; it is rendered 20 wide.
        if (history.size() >= 2) {
            valueLore.add(Component.empty());
            valueLore.add(mini(Sparkline.render(history, 20)));
        }
        set(11, ItemBuilder.of(loaded ? Material.COMPARATOR : Material.CLOCK)
                .name(text("market.value-title")).lore(valueLore).hideAll().build());

        // --- the standing bids (auction)
        if (auction) {
            List<Component> bidLore = new ArrayList<>();
            if (!loaded) {
                bidLore.add(text("common.loading"));
            } else if (bids.isEmpty()) {
                bidLore.addAll(lore("market.bids-empty"));
            } else {
                // Shows at most eight bids, in the order the service returns them; the
                // post-increment check breaks on the ninth.
                int shown = 0;
                for (Bid bid : bids) {
                    if (shown++ >= 8) break;
                    bidLore.add(mini("<gray><n> <dark_gray>-</dark_gray> "
                                    + "<white><a> <dark_gray><t>",
                            "n", bid.bidderName() == null ? "?" : bid.bidderName(),
                            "a", currency.format(bid.amount(), locale),
                            "t", TimeUtil.compact(Duration.ofMillis(
                                    System.currentTimeMillis() - bid.timestamp()))));
                }
            }
            set(15, ItemBuilder.of(Material.WRITABLE_BOOK)
                    .name(text("market.bids-title",
                            "count", String.valueOf(listing.bidCount())))
                    .lore(bidLore).hideAll().build());
        }

        // A gone listing returns early, so none of the action buttons are drawn, the watch button
        // included.
        if (gone) {
            set(31, ItemBuilder.of(Material.BARRIER).name(text("market.gone-title"))
                    .lore(lore("market.gone-lore")).hideAll().build());
            drawBack();
            return;
        }

        // --- actions
        if (!mine) {
            // Buyer layout: offer in slot 27, buy in 29, bid in 31 and auto-bid in 33.
            if (core.market().offers().offersEnabled()) {
                set(27, ItemBuilder.of(Material.PAPER)
                        .name(text("market.offer-button"))
                        .lore(lore("market.offer-lore",
                                "asking", currency.format(listing.currentPrice(), locale),
                                "time", TimeUtil.compact(Duration.ofMillis(
                                        core.market().offers().offerDuration()))))
                        .hideAll().build(), event -> propose(currency));
            }
            if (listing.hasBuyNow()) {
                BigDecimal price = listing.buyNowPrice();
                // Affordability uses available(), which only picks the button material; the lore
                // shows balance() and balance minus price, which is negative when the price
                // exceeds the balance. The click goes to confirmBuy either way.
                boolean affordable = core.economy()
                        .available(owner, currency.id()).compareTo(price) >= 0;
                set(29, ItemBuilder.of(affordable ? Material.LIME_CONCRETE
                                : Material.RED_STAINED_GLASS)
                        .name(text("market.buy-button",
                                "price", currency.format(price, locale)))
                        .lore(lore("market.buy-lore",
                                "balance", currency.format(
                                        core.economy().balance(owner, currency.id()), locale),
                                "after", currency.format(core.economy()
                                        .balance(owner, currency.id()).subtract(price), locale)))
                        .hideAll().build(), event -> confirmBuy(price, currency, locale));
            }
            if (auction) {
                // The minimum is computed when the menu is drawn and captured by the click
                // handler, so a click bids exactly this drawn amount.
                BigDecimal minimum = core.market().minimumBid(listing);
                set(31, ItemBuilder.of(Material.GOLD_INGOT)
                        .name(text("market.bid-button",
                                "price", currency.format(minimum, locale)))
                        .lore(lore("market.bid-lore",
                                "current", currency.format(listing.currentPrice(), locale),
                                "time", core.market().timeLeft(listing)))
                        .hideAll().build(), event -> place(minimum));
                set(33, ItemBuilder.of(Material.ENDER_EYE)
                        .name(text("market.autobid-button"))
                        .lore(lore("market.autobid-lore",
                                "max", currency.format(
                                        core.market().myMaximum(listing, owner), locale),
                                "window", TimeUtil.compact(Duration.ofMillis(
                                        core.market().antiSnipeWindow()))))
                        .glow(core.market().leading(listing, owner))
                        .hideAll().build(), event -> askMaximum(currency));
            }
        } else {
            // Seller layout: offers inbox in slot 27, cancel in 31 and auto-relist toggle in 33.
            if (core.market().offers().offersEnabled()) {
                set(27, ItemBuilder.of(Material.PAPER)
                        .name(text("market.offers-in-title"))
                        .lore(lore("market.offer-inbox-lore")).hideAll().build(),
                        event -> { click();
                            // Setting this menu as parent makes back() in the inbox return here.
                            openLater(new OffersMenu(core, viewer, true).parent(this)); });
            }
            set(31, ItemBuilder.of(listing.bidCount() > 0 ? Material.BARRIER : Material.TNT)
                    .name(text(listing.bidCount() > 0
                            ? "market.cancel-locked" : "market.cancel-button"))
                    .lore(lore(listing.bidCount() > 0
                            ? "market.cancel-locked-lore" : "market.cancel-lore"))
                    .hideAll().build(), event -> {
                // Cancel is attempted even when the locked barrier is shown, and the service's
                // result decides the outcome. The menu goes back whatever that result is.
                MarketService.Result result = core.market().cancel(viewer, listing);
                MarketFeedback.report(core, viewer, listing, result);
                if (result.ok()) success(); else error();
                back();
            });
            set(33, ItemBuilder.of(listing.autoRelist()
                            ? Material.LIME_DYE : Material.GRAY_DYE)
                    .name(text(listing.autoRelist()
                            ? "market.relist-on" : "market.relist-off"))
                    .lore(lore("market.relist-lore"))
                    .hideAll().build(), event -> {
                // The toggle is followed by refresh() so the dye colour and label reflect the new
                // setting.
                core.market().toggleAutoRelist(listing);
                click();
                refresh();
            });
        }
        set(35, ItemBuilder.of(Material.SPYGLASS)
                .name(text("market.watch-add-button"))
                .lore(lore("market.watch-add-lore",
                        "item", Items.name(listing.item())))
                .hideAll().build(), event -> {
            // The watch is keyed only on the item's material; the other arguments are passed as
            // null.
            MarketService.Outcome outcome = core.market()
                    .addWatch(viewer, null, listing.item().getType(), null);
            // Any outcome other than OK is reported as the watch limit.
            if (outcome == MarketService.Outcome.OK) {
                success();
                core.messages().send(viewer, "market.watch-added",
                        "what", Items.pretty(listing.item().getType()));
            } else {
                error();
                core.messages().send(viewer, "market.watch-limit",
                        "max", String.valueOf(core.market().watchlistMax()));
            }
            refresh();
        });
        drawBack();
    }

    /**
     * The back button sits in slot (5 - 1) * 9 + 4 = 40; with no parent menu, it shows as a close
     * button.
     */
    private void drawBack() {
        set((rows() - 1) * 9 + 4, ItemBuilder
                .of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back"))
                .hideAll().build(), event -> { click(); back(); });
    }

    private void confirmBuy(BigDecimal price, Currency currency, Locale locale) {
        click();
        // Prices below the buyConfirmAbove threshold buy immediately. Prices at or above it open a
        // ConfirmMenu whose decline path reopens this menu.
        if (price.compareTo(core.market().buyConfirmAbove()) < 0) {
            buy();
            return;
        }
        openLater(new ConfirmMenu(core, viewer,
                text("market.buy-confirm", "price", currency.format(price, locale)),
                lore("market.buy-confirm-lore",
                        "item", Items.name(listing.item()),
                        "amount", String.valueOf(listing.totalItems())),
                this::buy,
                () -> openLater(this)));
    }

    /**
     * A successful purchase leaves the menu; a failure stays and redraws with current data.
     */
    private void buy() {
        MarketService.Result result = core.market().buy(viewer, listing);
        MarketFeedback.report(core, viewer, listing, result);
        if (result.ok()) {
            bigSuccess();
            back();
        } else {
            error();
            refresh();
        }
    }

    /**
     * Used both by the fixed bid button and by the auto-bid maximum prompt.
     */
    private void place(BigDecimal amount) {
        MarketService.Result result = core.market().bid(viewer, listing, amount);
        MarketFeedback.report(core, viewer, listing, result);
        if (result.ok()) success(); else error();
        refresh();
    }

    private void propose(Currency currency) {
        click();
        String question = core.messages().plain(text("market.offer-ask",
                "asking", currency.format(listing.currentPrice(),
                        core.messages().locale(viewer))));
        // Both the submit and the cancel callbacks end by reopening this menu.
        core.input().requestAmount(viewer, question,
                core.economy().available(viewer.getUniqueId().toString(),
                        currency.id()),
                amount -> {
                    OfferBook.Result result = core.market().offers()
                            .offer(viewer, listing, amount, null);
                    Locale locale = core.messages().locale(viewer);
                    if (result.ok()) {
                        success();
                        core.messages().send(viewer, "market.offer-sent",
                                "amount", currency.format(result.amount(), locale),
                                "player", listing.sellerName() == null
                                        ? "?" : listing.sellerName());
                    } else {
                        error();
                        // Every outcome key receives the same placeholder set: missing, max and
                        // min.
                        core.messages().send(viewer, switch (result.outcome()) {
                            case NOT_ENOUGH_MONEY -> "market.offer-cannot-afford";
                            case TOO_MANY -> "market.offer-too-many";
                            case TOO_LOW -> "market.price-too-low";
                            case OWN_LISTING -> "market.own-listing";
                            case DISABLED -> "market.disabled";
                            default -> "common.operation-failed";
                        }, "missing", currency.format(result.amount(), locale),
                                "max", String.valueOf(result.amount()),
                                "min", currency.format(core.market().minPrice(), locale));
                    }
                    openLater(this);
                },
                () -> openLater(this));
    }

    /**
     * The entered maximum goes through place(), the same path as the fixed bid button, before the
     * menu reopens.
     */
    private void askMaximum(Currency currency) {
        click();
        BigDecimal minimum = core.market().minimumBid(listing);
        String question = core.messages().plain(text("market.ask-max",
                "min", currency.format(minimum, core.messages().locale(viewer))));
        core.input().requestAmount(viewer, question,
                core.economy().available(viewer.getUniqueId().toString(), currency.id()),
                amount -> { place(amount); openLater(this); },
                () -> openLater(this));
    }
}
