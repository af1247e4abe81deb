/*
 * Shows a paginated preview of the inventory lines the shop would buy. The player can toggle lines
 * out of the sale and sell the rest on confirmation. The preview comes from the shop service and
 * is cached in lines, while excluded holds the entry ids the player toggled off; tile drawing and
 * the bottom bar both read these. Confirming passes the excluded ids to the shop service, then
 * reloads the preview and clears the exclusions.
 */
package net.lorletix.economy.shop.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * "Sell everything": lists what the player is about to sell with its total and
 * confirms in one go.
 */
public final class SellAllMenu extends PaginatedMenu {

    /**
     * Snapshot of the shop service's preview, replaced only by reloadLines. Inventory changes made
     * while the menu is open do not show until then.
     */
    private final List<ShopService.SoldLine> lines = new ArrayList<>();
    /**
     * Keyed by entry id rather than by line position, so a toggle survives paging and redraws.
     */
    private final Set<String> excluded = new HashSet<>();

    public SellAllMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        // The preview has to be loaded before the first draw, since total and drawEntry both read
        // lines.
        reloadLines();
    }

    private void reloadLines() {
        lines.clear();
        lines.addAll(core.shop().previewInventory(viewer));
    }

    @Override
    protected Component title() {
        return text("shop.sell-all.title-menu");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return lines.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        final var line = lines.get(index);
        final var locale = core.messages().locale(viewer);
        Currency currency = core.shop().currency(line.entry());
        // A line shows as skipped when its entry id is in excluded. The icon amount is clamped to
        // 1..64, so a 200-item line shows a full stack while its name still says 200.
        final boolean skip = excluded.contains(line.entry().id());

        set(slot, ItemBuilder.copy(line.entry().template())
                        .amount(Math.max(1, Math.min(64, line.amount())))
                        .name(text(skip ? "shop.sell-all.line-skipped" : "shop.sell-all.line",
                                "item", Items.name(line.entry().template()),
                                "amount", String.valueOf(line.amount())))
                        .lore(lore(skip ? "shop.sell-all.line-skipped-lore" : "shop.sell-all.line-lore",
                                "total", currency.format(line.total(), locale),
                                "unit", currency.format(core.shop().sellPriceFor(viewer, line.entry(), 1), locale)))
                        .glow(!skip).build(),
                event -> {
                    // Each click flips the entry's exclusion, and refresh redraws the menu so the
                    // tile and the totals below change together.
                    if (skip) excluded.remove(line.entry().id());
                    else excluded.add(line.entry().id());
                    click();
                    refresh();
                });
    }

    /**
     * Centres the marker: with 6 rows, 6 / 2 * 9 + 4 = 31, the middle column of the fourth row.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text("shop.sell-all.empty-title"))
                .lore(lore("shop.sell-all.empty-lore")).hideAll().build());
    }

    @Override
    protected void decorate() {
        final var locale = core.messages().locale(viewer);
        Currency primary = core.currencies().primary();

        // Excluded lines are left out of the total, the item count and the confirm button's
        // amount, so they show only what is still selected.
        BigDecimal total = BigDecimal.ZERO;
        int items = 0;
        for (var line : lines) {
            if (excluded.contains(line.entry().id())) continue;
            total = total.add(line.total());
            items += line.amount();
        }

        // First slot of the bottom row: (6 - 1) * 9 = 45, so the summary sits at 47 and the
        // confirm button at 51.
        int bottom = (rows() - 1) * 9;

        // [2] summary
        set(bottom + 2, ItemBuilder.of(Material.PAPER)
                .name(text("shop.sell-all.summary-title"))
                .lore(lore("shop.sell-all.summary-lore",
                        "total", primary.format(total, locale),
                        "items", String.valueOf(items),
                        "lines", String.valueOf(lines.size() - excluded.size()))).hideAll().build());

        // [6] confirm
        if (!lines.isEmpty()) {
            // The total is copied into an effectively final local so the click handler can read
            // the value computed at draw time.
            final BigDecimal finalTotal = total;
            set(bottom + 6, ItemBuilder.of(total.signum() > 0 ? Material.LIME_CONCRETE : Material.RED_STAINED_GLASS)
                            .name(text("shop.sell-all.confirm-title", "total", primary.format(total, locale)))
                            .lore(lore("shop.sell-all.confirm-lore")).hideAll().build(),
                    event -> {
                        // A total of zero or less means nothing worth money is selected, so the
                        // click only plays the error feedback.
                        if (finalTotal.signum() <= 0) {
                            error();
                            return;
                        }
                        // The done message is built from the lines the shop service returns rather
                        // than from the preview totals.
                        List<ShopService.SoldLine> sold = core.shop().sellEverything(viewer, excluded);
                        BigDecimal earned = BigDecimal.ZERO;
                        int count = 0;
                        for (var line : sold) {
                            earned = earned.add(line.total());
                            count += line.amount();
                        }
                        core.messages().send(viewer, "shop.sell-all.done",
                                "total", primary.format(earned, locale),
                                "items", String.valueOf(count));
                        bigSuccess();
                        // The preview is reloaded first, then the exclusions are cleared and the
                        // page reset to 0, so the page index stays in range once the list shrinks.
                        reloadLines();
                        excluded.clear();
                        page = 0;
                        refresh();
                    });
        }
    }
}
