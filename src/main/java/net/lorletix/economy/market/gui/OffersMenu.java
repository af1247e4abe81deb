/*
 * Lists either offers made to the viewer as a seller (incoming) or offers the viewer made as a
 * buyer (outgoing); a constructor flag fixes which one for the menu's lifetime. The list starts
 * empty. After open, reload queries the offer book on an async task, then schedules a task for the
 * viewer that replaces the list and redraws. Outgoing entries are withdrawn on click. Incoming
 * entries are refused on right click, or accepted on left click after a confirmation menu. Refuse,
 * withdraw and every confirmed accept end with another reload, so the entries follow the offer
 * book's new state.
 */
package net.lorletix.economy.market.gui;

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
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.Offer;
import net.lorletix.economy.market.OfferBook;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class OffersMenu extends PaginatedMenu {

    private final boolean incoming;
    /**
     * Cleared and refilled only inside the viewer-scheduled callback in reload; the async task
     * builds its own separate list.
     */
    private final List<Offer> offers = new ArrayList<>();

    public OffersMenu(EconomyCore core, Player viewer, boolean incoming) {
        super(core, viewer);
        this.incoming = incoming;
    }

    @Override
    public void open() {
        // The menu opens first with whatever list it holds, which is empty on the first open.
        // reload then fills it once the query returns.
        super.open();
        reload();
    }

    // Loads the offers off the main thread, then refreshes on the viewer's thread
    private void reload() {
        // owner and book are read before the async task starts, so the task body only calls the
        // offer book.
        String owner = viewer.getUniqueId().toString();
        OfferBook book = core.market().offers();
        core.scheduler().async(() -> {
            List<Offer> fresh = incoming ? book.offersToSeller(owner) : book.offersBy(owner);
            core.scheduler().entity(viewer, () -> {
                offers.clear();
                offers.addAll(fresh);
                refresh();
            });
        });
    }

    @Override
    protected Component title() {
        return text(incoming ? "market.offers-in-title" : "market.offers-out-title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return offers.size();
    }

    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text(incoming ? "market.offers-in-empty" : "market.offers-out-empty"))
                .lore(lore(incoming ? "market.offers-in-empty-lore" : "market.offers-out-empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Offer offer = offers.get(index);
        // The listing may not resolve. In that case the entry shows "?" or "-" as placeholders and
        // a barrier icon, and accepting it gives an error.
        Listing listing = core.market().byId(offer.listingId());
        Currency currency = core.currencies().get(offer.currency());
        Locale locale = core.messages().locale(viewer);

        // The other party is the buyer for incoming offers and the listing's seller for outgoing
        // ones.
        String other = incoming ? offer.buyerName() : (listing == null ? "?" : listing.sellerName());

        List<Component> description = new ArrayList<>(lore(incoming ? "market.offer-entry-in-lore" : "market.offer-entry-out-lore",
                "player", other,
                "amount", currency.format(offer.amount(), locale),
                "asking", listing == null ? "-" : currency.format(listing.currentPrice(), locale),
                "item", listing == null ? "?" : Items.name(listing.item()),
                "time", TimeUtil.compact(Duration.ofMillis(offer.millisLeft()))));
        // A non-blank message from the offer is added after an empty spacer line, quoted in white.
        if (offer.message() != null && !offer.message().isBlank()) {
            description.add(Component.empty());
            description.add(mini("<gray><i>\"<white><m></white>\"", "m", offer.message()));
        }

        Material icon = listing == null ? Material.BARRIER : listing.item().getType();
        // Outgoing offers are withdrawn on click; incoming ones are accepted (left) or refused (right)
        set(slot, ItemBuilder.of(icon)
                .name(text("market.offer-entry-title",
                        "amount", currency.format(offer.amount(), locale),
                        "item", listing == null ? "?" : Items.name(listing.item())))
                .lore(description)
                .hideAll().build(), event -> {
            // Outgoing offers can be withdrawn even when the listing no longer resolves; the null
            // check below applies only to incoming offers.
            if (!incoming) {
                click();
                withdraw(offer);
                return;
            }
            if (listing == null) {
                error();
                return;
            }
            click();
            if (event.isRightClick()) {
                refuse(offer);
                return;
            }
            accept(offer, listing, currency, locale);
        });
    }

    private void accept(Offer offer, Listing listing, Currency currency, Locale locale) {
        openLater(new ConfirmMenu(core, viewer,
                text("market.offer-accept-confirm",
                        "amount", currency.format(offer.amount(), locale),
                        "player", offer.buyerName()),
                lore("market.offer-accept-confirm-lore",
                        "item", Items.name(listing.item()),
                        "asking", currency.format(listing.currentPrice(), locale)),
                () -> {
                    // This runs only when the confirm action fires. The sold message reports
                    // result.amount(), not offer.amount().
                    OfferBook.Result result = core.market().offers().accept(viewer, offer);
                    if (result.ok()) {
                        bigSuccess();
                        core.messages().send(viewer, "market.offer-sold",
                                "amount", currency.format(result.amount(), locale),
                                "player", offer.buyerName(),
                                "item", Items.name(listing.item()));
                    } else {
                        error();
                        // TAKEN, NOT_ENOUGH_MONEY and NOT_FOUND have their own messages; any other
                        // failed outcome shows the generic failure text.
                        core.messages().send(viewer, switch (result.outcome()) {
                            case TAKEN -> "market.offer-gone";
                            case NOT_ENOUGH_MONEY -> "market.offer-unpayable";
                            case NOT_FOUND -> "market.gone";
                            default -> "common.operation-failed";
                        });
                    }
                    // This menu is reopened and then reloaded, so the accepted or failed offer's
                    // current state replaces the old snapshot.
                    openLater(this);
                    reload();
                },
                () -> openLater(this)));
    }

    private void refuse(Offer offer) {
        // Refusing reloads the list afterwards so the refused offer's current state replaces the
        // snapshot.
        core.market().offers().refuse(offer);
        success();
        core.messages().send(viewer, "market.offer-refused-done", "player", offer.buyerName());
        reload();
    }

    private void withdraw(Offer offer) {
        // Withdrawing reloads the list the same way so the page matches the offer book.
        core.market().offers().withdrawOffer(offer);
        success();
        core.messages().send(viewer, "market.offer-withdrawn");
        reload();
    }

    /**
     * The help book goes in slot 51, bottom row column 6, of the six-row menu.
     */
    @Override
    protected void decorate() {
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.BOOK)
                .name(text(incoming ? "market.offers-in-help" : "market.offers-out-help"))
                .lore(lore(incoming ? "market.offers-in-help-lore" : "market.offers-out-help-lore"))
                .hideAll().build());
    }
}
