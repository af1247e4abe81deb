/*
 * A paginated four-row menu that lists the viewer's market watches from the market service, one
 * item per watch. Clicking an entry removes that watch. A bottom-row button starts two chat
 * prompts, first a keyword and then a price, and adds a watch from the answers. After every add or
 * remove, the cached entry list is reloaded before the menu is redrawn or reopened, so page counts
 * and slot indices match the service's current data.
 */
package net.lorletix.economy.market.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.market.WatchEntry;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The player's watches: click to remove, plus a button to add one (keyword, optional price target). */
public final class WatchlistMenu extends PaginatedMenu {

    /**
     * Local snapshot of the viewer's watches; total() and drawEntry() both index into it, so it
     * must be reloaded after any change or indices point at removed watches.
     */
    private final List<WatchEntry> entries = new ArrayList<>();

    /**
     * Fills the snapshot once here so the list has data before the menu is first drawn.
     */
    public WatchlistMenu(EconomyCore core, Player viewer) { super(core, viewer); reloadEntries(); }

    private void reloadEntries() {
        entries.clear();
        // Watches are keyed by the viewer's UUID as a string, the same key removeWatch uses below.
        entries.addAll(core.market().watchesOf(viewer.getUniqueId().toString()));
    }

    @Override protected Component title() { return text("market.watchlist-title"); }
    @Override protected int rows() { return 4; }
    @Override protected int total() { return entries.size(); }

    /**
     * Prices are formatted in the primary currency using the viewer's own locale; a blank keyword,
     * missing material or non-positive max price shows as "-".
     */
    @Override
    protected void drawEntry(int index, int slot) {
        WatchEntry entry = entries.get(index);
        Currency currency = core.currencies().primary();
        java.util.Locale locale = core.messages().locale(viewer);
        set(slot, ItemBuilder.copy(entry.icon())
                .name(text("market.watch-entry", "what", entry.describe()))
                .lore(lore("market.watch-entry-lore",
                        "keyword", (entry.keyword() == null || entry.keyword().isBlank()) ? "-" : entry.keyword(),
                        "material", entry.material() == null ? "-" : Items.pretty(entry.material()),
                        "max", entry.maxPrice() == null || entry.maxPrice().signum() <= 0 ? "-" : currency.format(entry.maxPrice(), locale)))
                .hideAll().build(),
                event -> {
                    // The entry was captured when the slot was drawn, so the click removes exactly
                    // that watch by its id, even if the list changed since.
                    core.market().removeWatch(viewer.getUniqueId().toString(), entry.id());
                    success();
                    core.messages().send(viewer, "market.watch-removed", "what", entry.describe());
                    // Reload before refresh; otherwise the redraw would still show the removed
                    // watch.
                    reloadEntries();
                    refresh();
                });
    }

    /**
     * Slot 13 is row 1, column 4 (1*9+4), the centre column of the second row.
     */
    @Override
    protected void drawEmpty() {
        set(13, ItemBuilder.of(Material.SPYGLASS)
                .name(text("market.watchlist-empty-title")).lore(lore("market.watchlist-empty-lore")).hideAll().build());
    }

    /**
     * The add button sits at (4-1)*9+6 = 33, column 6 of the bottom row; its lore shows the
     * current count against watchlistMax.
     */
    @Override
    protected void decorate() {
        // bottom row: add a watch (keyword -> optional price target)
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("market.watch-new")).lore(lore("market.watch-new-lore",
                        "count", String.valueOf(entries.size()), "max", String.valueOf(core.market().watchlistMax()))).hideAll().build(),
                event -> askKeyword());
    }

    private void askKeyword() {
        click();
        // Nested prompts: the keyword prompt defaults to "" and the price prompt to "0";
        // cancelling either one just reopens this menu.
        core.input().request(viewer, core.messages().plain(text("market.ask-watch-what")), "",
                keyword -> core.input().request(viewer, core.messages().plain(text("market.ask-watch-price")), "0",
                        rawPrice -> {
                            // With a null fallback, unparsable text gives null; a null or
                            // non-positive price, such as the default "0", means no price target.
                            java.math.BigDecimal max = NumberUtil.parseAmount(rawPrice, null);
                            // "diamond ore" becomes "DIAMOND_ORE"; if that names a Material, the
                            // watch is by material with a null keyword, otherwise by the trimmed
                            // keyword alone.
                            org.bukkit.Material material = org.bukkit.Material.matchMaterial(keyword.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_'));
                            net.lorletix.economy.market.MarketService.Outcome outcome = core.market().addWatch(viewer,
                                    material == null ? keyword.trim() : null, material,
                                    (max == null || max.signum() <= 0) ? null : max);
                            // Every outcome other than OK is reported with the limit message.
                            if (outcome == net.lorletix.economy.market.MarketService.Outcome.OK) {
                                success(); core.messages().send(viewer, "market.watch-added", "what", keyword);
                            } else {
                                error(); core.messages().send(viewer, "market.watch-limit", "max", String.valueOf(core.market().watchlistMax()));
                            }
                            // Reload before reopening so the new watch and updated count appear.
                            reloadEntries();
                            openLater(this);
                        },
                        () -> openLater(this)),
                () -> openLater(this));
    }
}
