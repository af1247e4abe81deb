/*
 * Shows the viewer's own listings, or after a toggle the listings the viewer has bid on, through
 * the inherited paging. A single boolean decides which market query fills the list, and it also
 * picks the title, empty-state texts, switch button look, and the last argument given to
 * ListingIcon.build. The bottom row adds buttons to open incoming offers and the viewer's own
 * requests. It also shows a stats head that has no click action.
 */
package net.lorletix.economy.market.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class MyListingsMenu extends PaginatedMenu {

    private final List<Listing> listings = new ArrayList<>();
    /**
     * Starts false, so the menu first opens on the viewer's own listings.
     */
    private boolean showingBids;

    public MyListingsMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        reloadListings();
    }

    private void reloadListings() {
        listings.clear();
        String owner = viewer.getUniqueId().toString();
        // bidsOf returns the listings this owner has bid on, and of returns the listings they are
        // selling.
        listings.addAll(showingBids ? core.market().bidsOf(owner) : core.market().of(owner));
    }

    @Override
    protected Component title() {
        return text(showingBids ? "market.bids-menu-title" : "market.mine-menu-title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return listings.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Listing listing = listings.get(index);
        set(slot, ListingIcon.build(core, viewer, listing, !showingBids), event -> {
            click();
            openLater(new ListingMenu(core, viewer, listing).parent(this));
        });
    }

    /**
     * With 6 rows this is slot 3*9+4 = 31, row 3, column 4.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text(showingBids ? "market.bids-empty-title" : "market.mine-empty-title"))
                .lore(lore(showingBids ? "market.bids-empty-lore" : "market.mine-empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        // bottom is 45, so the buttons go in slots 47, 48, 49 and 51.
        int bottom = (rows() - 1) * 9;
        Currency currency = core.currencies().primary();
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();

        set(bottom + 2, ItemBuilder.of(showingBids ? Material.GOLD_INGOT : Material.CHEST)
                .name(text(showingBids ? "market.switch-to-listings" : "market.switch-to-bids"))
                .lore(lore("market.switch-lore",
                        "listings", String.valueOf(core.market().countOf(owner)),
                        "bids", String.valueOf(core.market().bidsOf(owner).size())))
                .hideAll().build(), event -> {
            // Toggling changes which list is shown and the title, so the page returns to 0, the
            // list is refetched, and the menu is reopened instead of only refreshed.
            showingBids = !showingBids;
            page = 0;
            reloadListings();
            click();
            reopen();
        });

        set(bottom + 3, ItemBuilder.of(Material.PAPER)
                .name(text("market.offers-in-title"))
                .lore(lore("market.offers-in-button-lore"))
                .hideAll().build(), event -> {
            click();
            // true selects the incoming view: offers other players made on this viewer's listings.
            openLater(new OffersMenu(core, viewer, true).parent(this));
        });

        set(bottom + 4, ItemBuilder.of(Material.NAME_TAG)
                .name(text("market.requests-mine-title"))
                .lore(lore("market.requests-mine-button-lore"))
                .hideAll().build(), event -> {
            click();
            openLater(new RequestsMenu(core, viewer).mine(true).parent(this));
        });

        // Stats are fetched once per decorate. When there is no best item, a null bestItem is
        // shown as "-".
        MarketService.Stats stats = core.market().statsOf(owner);
        set(bottom + 6, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(viewer)
                .name(text("market.stats-title"))
                .lore(lore("market.stats-lore",
                        "active", String.valueOf(stats.active()),
                        "sold", String.valueOf(stats.sold()),
                        "earned", currency.format(stats.earned(), locale),
                        "bought", String.valueOf(stats.bought()),
                        "spent", currency.format(stats.spent(), locale),
                        "best", currency.format(stats.bestSale(), locale),
                        "best-item", stats.bestItem() == null ? "-" : stats.bestItem()))
                .hideAll().build());
    }
}
