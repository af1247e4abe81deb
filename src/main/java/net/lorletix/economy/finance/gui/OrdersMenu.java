/*
 * Lists the viewer's limit orders with status "OPEN" in a paginated menu, one dye item per order
 * showing units, limit price, current price and age. Clicking an entry asks the finance service to
 * cancel that order, then reloads the snapshot and refreshes, so a cancelled order drops out of
 * the list.
 */
package net.lorletix.economy.finance.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.FinanceService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Ordens limite abertas do jogador, com cancelamento. */
public final class OrdersMenu extends PaginatedMenu {

    /**
     * Snapshot of open orders backing total and drawEntry; reloaded after every cancel attempt.
     */
    private final List<FinanceService.Order> orders = new ArrayList<>();

    public OrdersMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        reloadOrders();
    }

    private void reloadOrders() {
        orders.clear();
        orders.addAll(core.finance().ordersOf(viewer.getUniqueId().toString(), "OPEN"));
    }

    @Override
    protected Component title() {
        return text("finance.orders-menu-title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected int total() {
        return orders.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        FinanceService.Order order = orders.get(index);
        // The order's asset may be missing; then the name falls back to the asset id and the
        // current price shows as "-".
        Asset asset = core.finance().asset(order.assetId());
        Currency currency = core.finance().currency();
        // Age is measured against the clock at draw time, so it updates only when the menu is
        // redrawn.
        Locale locale = core.messages().locale(viewer);

        set(slot, ItemBuilder.of(order.buy() ? Material.LIME_DYE : Material.ORANGE_DYE)
                        .name(text(order.buy() ? "finance.order-buy" : "finance.order-sell",
                                "asset", asset == null ? order.assetId() : asset.display()))
                        .lore(lore("finance.order-lore",
                                "units", order.units().toPlainString(),
                                "limit", currency.format(order.limitPrice(), locale),
                                "now", asset == null ? "-" : currency.format(asset.price(), locale),
                                "age", TimeUtil.compact(
                                        Duration.ofMillis(System.currentTimeMillis() - order.createdAt()))))
                        .hideAll().build(),
                event -> {
                    // A refused cancel gives only the error feedback with no message; the list is
                    // reloaded either way.
                    if (core.finance().cancelOrder(viewer.getUniqueId().toString(), order.id())) {
                        success();
                        core.messages().send(viewer, "finance.order-cancelled");
                    } else {
                        error();
                    }
                    reloadOrders();
                    refresh();
                });
    }

    /**
     * Centred in the middle row: with 5 rows the slot is 5 / 2 * 9 + 4 = 22.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COMPARATOR)
                .name(text("finance.orders-empty-title"))
                .lore(lore("finance.orders-empty-lore"))
                .hideAll().build());
    }
}
