/*
 * Shows a five-row detail view for one shop entry. The view has the enlarged item with its unit
 * prices, holdings, an optional price chart and daily limits, then a row of quantity buttons and
 * buy and sell buttons. The field amount holds the chosen quantity. Each quantity click stores the
 * resolved count there and calls refresh, and build reads amount to price the buy and sell totals.
 * Buy and sell clicks go through trade, which calls the shop, reports the result with
 * ShopFeedback, plays a sound for the outcome and refreshes.
 */
package net.lorletix.economy.shop.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopEntry;
import net.lorletix.economy.shop.TradeResult;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Egy shop-tétel részletes nézete: egy nagyított item, mennyiségi gombokkal,
 * külön vásárlás- és eladás-gombbal.
 */
public final class ShopEntryMenu extends Menu {

    /**
     * Paired by index with QUANTITIES: the button loop runs over this array's length and reads
     * QUANTITIES at the same index, so both arrays must stay the same length.
     */
    private static final int[] QUANTITY_SLOTS = { 19, 20, 21, 22, 23, 24, 25 };

    /** Fix mennyiségek + speciális: affordable (-1), owned (-2). */
    private static final int[] QUANTITIES = { 1, 8, 16, 32, 64, -1, -2 };

    private final ShopEntry entry;
    /**
     * Starts at 1 and is only overwritten with a resolved count above zero, so it never drops
     * below 1.
     */
    private int amount = 1;

    public ShopEntryMenu(EconomyCore core, Player viewer, ShopEntry entry) {
        super(core, viewer);
        this.entry = entry;
    }

    @Override
    protected Component title() {
        return text("shop.item.title", "item", Items.name(entry.template()));
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Locale locale = core.messages().locale(viewer);
        Currency currency = core.shop().currency(entry);
        String owner = viewer.getUniqueId().toString();
        BigDecimal balance = core.economy().balance(owner, currency.id());
        BigDecimal buyTotal = core.shop().buyPriceFor(viewer, entry, amount);
        int owned = Items.count(viewer.getInventory(), entry.template());
        // The sell side is capped at what the viewer holds. For example, amount 64 with 10 owned
        // prices 10 items, and with none owned sellTotal is zero without calling sellPriceFor.
        int selling = Math.min(amount, Math.max(owned, 0));
        BigDecimal sellTotal = selling > 0 ? core.shop().sellPriceFor(viewer, entry, selling) : BigDecimal.ZERO;

        // ---- Közép: a nagyított item ----
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.addAll(lore("shop.item.unit",
                "buy", entry.buyable() ? currency.format(core.shop().buyPriceFor(viewer, entry, 1), locale) : "-",
                "sell", entry.sellable() ? currency.format(core.shop().sellPriceFor(viewer, entry, 1), locale) : "-"));
        lore.add(Component.empty());
        lore.addAll(lore("shop.item.stats",
                "owned", String.valueOf(owned),
                "balance", currency.format(balance, locale)));
        // The chart needs a dynamic entry, price tracking switched on and at least two history
        // points.
        if (entry.dynamic() && core.shop().prices().enabled()) {
            List<BigDecimal> history = core.shop().prices().history(entry.id());
            if (history.size() >= 2) {
                lore.add(Component.empty());
                lore.addAll(lore("shop.item.chart-title"));
                lore.add(mini(Sparkline.render(history, 28)));
                lore.addAll(lore("shop.item.chart-legend",
                        "change", NumberUtil.percent(Sparkline.change(history), 1),
                        "bought", String.valueOf(core.shop().prices().bought(entry.id())),
                        "sold", String.valueOf(core.shop().prices().sold(entry.id()))));
            }
        }
        // The block appears if either limit is positive. A non-positive limit shows "-", and
        // otherwise the remainder is the limit minus today's usage for that direction.
        if (entry.limitBuy() > 0 || entry.limitSell() > 0) {
            lore.add(Component.empty());
            lore.addAll(lore("shop.item.limits",
                    "buy-left", entry.limitBuy() > 0
                            ? String.valueOf(entry.limitBuy() - core.shop().usedToday(owner, entry, true)) : "-",
                    "sell-left", entry.limitSell() > 0
                            ? String.valueOf(entry.limitSell() - core.shop().usedToday(owner, entry, false)) : "-"));
        }

        set(13, ItemBuilder.copy(entry.template())
                .amount(Math.max(1, Math.min(64, amount)))
                .name(mini("<white><bold><name></bold>", "name", Items.name(entry.template())))
                .lore(lore).build());

        // ---- Mennyiségi gombok ----
        for (int i = 0; i < QUANTITY_SLOTS.length; i++) {
            int value = QUANTITIES[i];
            // Special markers are resolved again on each build, so the affordable and owned
            // buttons follow the current balance and inventory.
            int resolved = resolve(value, currency, balance, owned);
            // Matches by resolved count, so two buttons can light up together. For example, with
            // amount 16 and 16 owned, both the fixed 16 and the owned button are selected.
            boolean selected = resolved == amount && resolved > 0;
            String key = switch (value) {
                case -1 -> "shop.quantity.affordable";
                case -2 -> "shop.quantity.owned";
                default -> "shop.quantity.fixed";
            };
            set(QUANTITY_SLOTS[i], ItemBuilder.of(selected ? Material.LIME_DYE : Material.LIGHT_GRAY_DYE)
                    .amount(Math.max(1, Math.min(64, resolved)))
                    .name(text(key, "amount", String.valueOf(resolved)))
                    .lore(lore("shop.quantity.lore"))
                    .glow(selected).hideAll().build(), event -> {
                        // The affordable or owned button can resolve to 0. Such a click plays the
                        // error sound and keeps the previous amount.
                        if (resolved <= 0) {
                            error();
                            return;
                        }
                        amount = resolved;
                        click();
                        refresh();
                    });
        }

        // ---- Vásárlás ----
        if (entry.buyable()) {
            // This only picks the button colour. The click still calls trade, and the "after" lore
            // can show a negative balance.
            boolean affordable = balance.compareTo(buyTotal) >= 0;
            set(30, ItemBuilder.of(affordable ? Material.LIME_CONCRETE : Material.RED_STAINED_GLASS)
                    .name(text("shop.item.buy-button", "amount", String.valueOf(amount)))
                    .lore(lore("shop.item.buy-lore",
                            "total", currency.format(buyTotal, locale),
                            "after", currency.format(balance.subtract(buyTotal), locale)))
                    .hideAll().build(), event -> trade(true));
        }

        // ---- Eladás ----
        if (entry.sellable()) {
            set(32, ItemBuilder.of(owned > 0 ? Material.ORANGE_CONCRETE : Material.RED_STAINED_GLASS)
                    .name(text("shop.item.sell-button", "amount", String.valueOf(Math.min(amount, Math.max(owned, 0)))))
                    .lore(lore("shop.item.sell-lore",
                            "total", currency.format(sellTotal, locale),
                            "after", currency.format(balance.add(sellTotal), locale),
                            "owned", String.valueOf(owned)))
                    .hideAll().build(), event -> trade(false));
        }

        set(40, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), event -> {
                    click();
                    back();
                });
    }

    /** A speciális mennyiségjelzőket a tényleges számra oldja fel. */
    private int resolve(int value, Currency currency, BigDecimal balance, int owned) {
        // Non-negative values are literal counts.
        if (value >= 0) {
            return value;
        }
        // -2 means everything in the inventory, floored at 0.
        if (value == -2) {
            return Math.max(0, owned);
        }
        // -1: maximum megfizethető mennyiség.
        BigDecimal unit = core.shop().buyPriceFor(viewer, entry, 1);
        // A zero or negative unit price would make the division below throw, so 0 is returned
        // instead.
        if (unit.signum() <= 0) {
            return 0;
        }
        // This is the upper bound from the unit price, rounded down. For example, a balance of 100
        // with a unit price of 7 gives 14.
        BigDecimal affordable = balance.divide(unit, 0, RoundingMode.DOWN);
        // Capped at 2304 so the int conversion and the search range stay bounded.
        int max = Math.max(0, affordable.min(BigDecimal.valueOf(2304L)).intValue());
        // Ha a fogyás miatt az adott darabszám is drágább lenne, bináris kereséssel közelítünk.
        int low = 0;
        int high = max;
        // Finds the largest count in [0, max] whose full buyPriceFor fits the balance, assuming
        // the price grows with the count. If the price for 14 exceeds the balance, high becomes 13
        // and the search continues.
        while (low < high) {
            // Rounding mid up ensures that low = mid always shrinks the range, so the loop
            // terminates.
            int mid = (low + high + 1) >>> 1;
            if (core.shop().buyPriceFor(viewer, entry, mid).compareTo(balance) <= 0) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // The result is 0 when even a single unit costs more than the balance.
        return low;
    }

    private void trade(boolean buying) {
        // Both directions pass the full selected amount and not the owned-capped count shown on
        // the sell button. The shop call decides the outcome.
        TradeResult result = buying
                ? core.shop().buy(viewer, entry, amount)
                : core.shop().sell(viewer, entry, amount);
        ShopFeedback.report(core, viewer, entry, result, buying);
        if (result.ok()) {
            // Totals of 10000 or more get the bigSuccess sound instead of success.
            if (result.total().compareTo(BigDecimal.valueOf(10000)) >= 0) {
                bigSuccess();
            } else {
                success();
            }
        } else {
            error();
        }
        // Runs after both success and failure.
        refresh();
    }
}
