/*
 * Shows a paged menu of the viewer's finance holdings. Each holding gets an icon with units,
 * average and current price, value, profit and, when possible, a price sparkline. The holdings are
 * read once from the finance service, and the paging base uses total() and drawEntry to walk them
 * by index. decorate adds a bottom-row portfolio summary and a button for open orders. Clicking
 * either kind of item opens a sub-menu with this menu as its parent.
 */
package net.lorletix.economy.finance.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.Holding;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Danh mục của người chơi: tổng giá trị, lãi/lỗ và từng tài sản đang nắm (có đường giá thu nhỏ). */
public final class PortfolioMenu extends PaginatedMenu {

    /**
     * Snapshot taken at construction; later changes in the finance service show up only if
     * reloadHoldings runs again.
     */
    private final List<Holding> holdings = new ArrayList<>();

    public PortfolioMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        reloadHoldings();
    }

    private void reloadHoldings() {
        // Clearing first stops a repeat call from appending duplicate holdings.
        holdings.clear();
        holdings.addAll(core.finance().portfolio(viewer.getUniqueId().toString()));
    }

    @Override protected Component title() { return text("finance.portfolio-menu-title"); }
    @Override protected int rows() { return 6; }
    @Override protected int total() { return holdings.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        Holding holding = holdings.get(index);
        Asset asset = core.finance().asset(holding.assetId());
        // A holding whose asset no longer resolves draws nothing in its slot.
        if (asset == null) return;
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        // Profit is measured against the live price, and the icon glows only when it is strictly
        // above zero.
        BigDecimal profit = holding.profit(asset.price());
        List<BigDecimal> history = asset.history();
        // Zero profit counts as a gain for the colour tag: green when signum is 0 or 1, red only
        // when negative.
        List<Component> lore = new ArrayList<>(lore("finance.portfolio-entry-lore",
                "units", holding.units().toPlainString(),
                "avg", currency.format(holding.avgPrice(), locale),
                "price", currency.format(asset.price(), locale),
                "value", currency.format(holding.value(asset.price()), locale),
                "profit", (profit.signum() >= 0 ? "<green>" : "<red>") + currency.format(profit, locale),
                "percent", NumberUtil.percent(holding.profitPercent(asset.price()), 2)));
        // A sparkline needs at least two points, so shorter histories get neither the blank line
        // nor the graph.
        if (history.size() >= 2) {
            lore.add(Component.empty());
            lore.add(mini(Sparkline.render(history, 24)));
        }
        set(slot, ItemBuilder.of(asset.icon())
                .name(text("finance.asset-name", "asset", asset.display(), "symbol", asset.symbol()))
                .lore(lore)
                .glow(profit.signum() > 0)
                .hideAll()
                .build(), event -> {
            click();
            openLater(new AssetMenu(core, viewer, asset).parent(this));
        });
    }

    /**
     * With 6 rows the notice lands at slot 6 / 2 * 9 + 4 = 31, the middle column of the fourth
     * row.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.CHEST)
                .name(text("finance.portfolio-empty-title"))
                .lore(lore("finance.portfolio-empty-lore"))
                .hideAll().build());
    }

    /**
     * The summary sits at slot (6 - 1) * 9 + 2 = 47 and the orders button at 51, both in the
     * bottom row.
     */
    @Override
    protected void decorate() {
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();
        BigDecimal value = BigDecimal.ZERO, spent = BigDecimal.ZERO;
        for (Holding holding : holdings) {
            Asset asset = core.finance().asset(holding.assetId());
            // Holdings with a missing asset are left out of both sums, so value and spent cover
            // the same holdings.
            if (asset == null) continue;
            value = value.add(holding.value(asset.price()));
            // Cost basis is units times average price: 2 units at an average of 50 add 100 to
            // spent, and at a price of 75 they add 150 to value, for a profit of 50.
            spent = spent.add(holding.units().multiply(holding.avgPrice()));
        }
        BigDecimal profit = value.subtract(spent);
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("finance.portfolio-summary-title"))
                .lore(lore("finance.portfolio-summary-lore",
                        "value", currency.format(value, locale),
                        "spent", currency.format(spent, locale),
                        "profit", (profit.signum() >= 0 ? "<green>" : "<red>") + currency.format(profit, locale),
                        "cash", currency.format(core.economy().balance(owner, currency.id()), locale)))
                .hideAll().build());

        List<FinanceService.Order> orders = core.finance().ordersOf(owner, "OPEN");
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.COMPARATOR)
                .name(text("finance.orders-title"))
                .lore(lore("finance.orders-lore", "count", String.valueOf(orders.size())))
                .hideAll().build(), event -> {
            click();
            openLater(new OrdersMenu(core, viewer).parent(this));
        });
    }
}
