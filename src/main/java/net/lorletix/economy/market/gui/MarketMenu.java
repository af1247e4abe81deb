/*
 * Browses market listings through the inherited paging, drawing each listing as an icon in the 36
 * slots below the tab row. The listing list is a local snapshot from the market service, built
 * from the current category, text filter and sort order. Every change to those three clears the
 * snapshot and fetches it again before the menu is redrawn, so total() and the indexes passed to
 * drawEntry always match. The top row holds category tabs. The bottom row holds buttons that open
 * other menus with this one as parent, plus the filter, sort and search controls.
 */
package net.lorletix.economy.market.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketCategory;
import net.lorletix.economy.market.MarketService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class MarketMenu extends PaginatedMenu {

    /**
     * drawTabs places TABS[i] in slot i of the top row. WATCHED and ENDING are not tabs; they are
     * reached only through the filter button.
     */
    private static final MarketCategory[] TABS = {
            MarketCategory.ALL, MarketCategory.WEAPONS, MarketCategory.ARMOR, MarketCategory.TOOLS,
            MarketCategory.BLOCKS, MarketCategory.FOOD, MarketCategory.POTIONS, MarketCategory.ENCHANTED,
            MarketCategory.SPECIAL
    };

    private final MenuLayout layout;
    /**
     * Snapshot that drawEntry indexes into; it is valid only for the category, filter and sort it
     * was loaded with.
     */
    private final List<Listing> listings = new ArrayList<>();

    private MarketCategory category = MarketCategory.ALL;
    private MarketService.Sort sort = MarketService.Sort.NEWEST;
    /**
     * An empty string means no text filter; filter(null) and a search reply of "*" both set it
     * back to this.
     */
    private String filter = "";

    public MarketMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.layout("market", "main");
        // Loading here means the first open already has entries to page through.
        reloadListings();
    }

    public MarketMenu filter(String text) {
        // Null becomes "" so later filter.isEmpty() calls in the sort button lore cannot throw.
        this.filter = text == null ? "" : text;
        reloadListings();
        return this;
    }

    public MarketMenu category(MarketCategory value) {
        this.category = value;
        reloadListings();
        return this;
    }

    private void reloadListings() {
        listings.clear();
        // The viewer's UUID string is passed here, while the tab counts in drawTabs browse with
        // null instead.
        listings.addAll(core.market().browse(category, filter, sort, viewer.getUniqueId().toString()));
    }

    @Override
    protected Component title() {
        return pageTitle("market.title", "category", categoryName(category));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected int[] contentSlots() {
        // Slots 9 to 44 are the four rows between the tab row (0–8) and the bottom button row
        // (45–53) of a six-row menu.
        int[] slots = new int[36];
        for (int i = 0; i < slots.length; i++) slots[i] = 9 + i;
        return slots;
    }

    @Override
    protected int total() {
        return listings.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Listing listing = listings.get(index);
        set(slot, ListingIcon.build(core, viewer, listing, false), event -> {
            click();
            openLater(new ListingMenu(core, viewer, listing).parent(this));
        });
    }

    /**
     * Slot 22 is row 2, column 4 (2*9+4), the centre of the content area.
     */
    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("market.empty-title"))
                .lore(lore("market.empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        drawTabs();

        // With the default 6 rows, bottom is 45, so the buttons below sit in slots 46, 47, 48, 50,
        // 51 and 52.
        int bottom = (rows() - 1) * 9;
        Locale locale = core.messages().locale(viewer);
        Currency primary = core.currencies().primary();
        // The UUID string is the key for the counts, bids, watches and balance shown on the
        // buttons.
        String owner = viewer.getUniqueId().toString();

        set(bottom + 1, ItemBuilder.of(Material.ENDER_CHEST)
                .name(text("market.claims-title"))
                .lore(lore("market.claims-lore"))
                .hideAll().build(), event -> {
            click();
            openLater(new CollectionMenu(core, viewer).parent(this));
        });

        set(bottom + 2, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(viewer)
                .name(text("market.mine-title"))
                .lore(lore("market.mine-lore",
                        "count", String.valueOf(core.market().countOf(owner)),
                        "slots", String.valueOf(core.market().slotsOf(viewer)),
                        "bids", String.valueOf(core.market().bidsOf(owner).size())))
                .hideAll().build(), event -> {
            click();
            openLater(new MyListingsMenu(core, viewer).parent(this));
        });

        set(bottom + 3, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("market.sell-title"))
                .lore(lore("market.sell-lore",
                        "fee", String.valueOf(core.market().listingFeePercent()),
                        "tax", String.valueOf(core.market().saleTaxPercent())))
                .hideAll().build(), event -> {
            click();
            openLater(new SellMenu(core, viewer).parent(this));
        });

        // Left click cycles the watched/ending filters, right click opens the watchlist
        set(bottom + 5, ItemBuilder.of(category == MarketCategory.ENDING ? Material.CLOCK : Material.SPYGLASS)
                .name(text(switch (category) {
                    case WATCHED -> "market.filter-watched";
                    case ENDING -> "market.filter-ending";
                    default -> "market.filter-off";
                }))
                .lore(lore("market.filter-lore",
                        "count", String.valueOf(core.market().watchesOf(owner).size()),
                        "max", String.valueOf(core.market().watchlistMax())))
                .glow(category == MarketCategory.WATCHED || category == MarketCategory.ENDING)
                .hideAll().build(), event -> {
            if (event.isRightClick()) {
                click();
                openLater(new WatchlistMenu(core, viewer).parent(this));
                return;
            }
            // The cycle is WATCHED to ENDING to ALL, and any other category goes to WATCHED. For
            // example, from the WEAPONS tab the first left click shows WATCHED. The page resets to
            // 0 because the old page number may not exist in the new list. reopen() is used
            // because the title shows the category name.
            category = switch (category) {
                case WATCHED -> MarketCategory.ENDING;
                case ENDING -> MarketCategory.ALL;
                default -> MarketCategory.WATCHED;
            };
            page = 0;
            reloadListings();
            click();
            reopen();
        });

        // The requests button is drawn only when the offer book reports wants as enabled.
        if (core.market().offers().wantsEnabled()) {
            set(bottom + 6, ItemBuilder.of(Material.NAME_TAG)
                    .name(text("market.requests-title"))
                    .lore(lore("market.requests-button-lore"))
                    .hideAll().build(), event -> {
                click();
                openLater(new RequestsMenu(core, viewer).parent(this));
            });
        }

        // Left click cycles the sort order, right click asks for a search filter
        set(bottom + 7, ItemBuilder.of(Material.HOPPER)
                .name(text("market.sort-title", "sort", core.messages().plain(text("market.sort." + sort.name().toLowerCase(Locale.ROOT)))))
                .lore(lore("market.sort-lore",
                        "search", filter.isEmpty() ? core.messages().plain(text("market.no-filter")) : filter,
                        "balance", primary.format(core.economy().balance(owner, primary.id()), locale)))
                .hideAll().build(), event -> {
            if (event.isRightClick()) {
                askSearch();
                return;
            }
            MarketService.Sort[] values = MarketService.Sort.values();
            // The order wraps around: with n sort values, ordinal n-1 becomes (n-1+1)%n = 0. The
            // title does not change here, so refresh() is enough.
            sort = values[(sort.ordinal() + 1) % values.length];
            reloadListings();
            click();
            refresh();
        });
    }

    private void drawTabs() {
        // The i < 9 check keeps tabs inside the top row; all nine TABS fit.
        for (int i = 0; i < TABS.length && i < 9; i++) {
            MarketCategory tab = TABS[i];
            // ALL uses the active count. Every other tab runs a full browse with an empty filter,
            // NEWEST order and null viewer, only to take its size. This means the tab counts
            // ignore the viewer's search text, and each decorate runs eight browses.
            int count = tab == MarketCategory.ALL
                    ? core.market().activeCount()
                    : core.market().browse(tab, "", MarketService.Sort.NEWEST, null).size();
            set(i, ItemBuilder.of(tab.icon())
                    .name(text("market.tab", "category", categoryName(tab)))
                    .lore(lore("market.tab-lore", "count", String.valueOf(count)))
                    .glow(tab == category)
                    .hideAll().build(), event -> {
                // Each handler captures its own tab, so clicking a tab sets exactly that category.
                // Like the filter button, it resets the page and reopens.
                category = tab;
                page = 0;
                reloadListings();
                click();
                reopen();
            });
        }
    }

    private void askSearch() {
        click();
        core.input().request(
                viewer,
                core.messages().plain(text("market.ask-search")),
                filter,
                raw -> {
                    // Only the "*" reply clears the search; any other text becomes the filter as
                    // typed. Cancelling reopens the menu with the filter unchanged.
                    filter = raw.equalsIgnoreCase("*") ? "" : raw;
                    page = 0;
                    reloadListings();
                    openLater(this);
                },
                () -> openLater(this)
        );
    }

    private String categoryName(MarketCategory value) {
        // Display names come from message keys built from the category's key.
        return core.messages().plain(text("market.category." + value.key()));
    }

    /**
     * Refetches and redraws in place while keeping the current page.
     */
    public void refreshListings() {
        reloadListings();
        refresh();
    }
}
