/*
 * Shows one asset in detail: a stats item with optional real-pair info and a price sparkline,
 * three fixed-amount buy buttons, a custom-amount buy, and sell and position items when the viewer
 * holds units. It also offers a limit-order button and a close or back button. Every trade path
 * runs through mayTrade, then FinanceService, then report, then refresh, so the menu redraws with
 * the new holding and price whatever the result. A limit order chains two chat prompts, price then
 * units, and any invalid or cancelled input reopens this menu.
 */
package net.lorletix.economy.finance.gui;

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
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.Holding;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Detalhe de um ativo: stats, gráfico e compra em 3 níveis. */
public final class AssetMenu extends Menu {

    /**
     * Parallel to BUY_AMOUNTS: index i pairs a slot with a money amount, and the loop in build
     * bounds on this array's length, so both arrays must keep the same size.
     */
    private static final int[] BUY_SLOTS = {28, 29, 30};
    /**
     * These are sums of money in the finance currency, not units; the unit count is derived per
     * build from the current price.
     */
    private static final BigDecimal[] BUY_AMOUNTS = {BigDecimal.valueOf(100), BigDecimal.valueOf(1000), BigDecimal.valueOf(10000)};

    /**
     * The asset is fixed for the menu's life, but its price and stats are read again on every
     * build, so refresh shows current values.
     */
    private final Asset asset;

    public AssetMenu(EconomyCore core, Player viewer, Asset asset) {
        super(core, viewer);
        this.asset = asset;
    }

    @Override
    protected Component title() {
        return text("finance.asset-title", "asset", asset.display(), "symbol", asset.symbol());
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();
        // A missing position is tested through holding.empty() below, which decides whether the
        // sell and position items appear at all.
        Holding holding = core.finance().holding(owner, asset.id());
        List<BigDecimal> history = asset.history();
        double change = asset.changePercent();

        // Stats do ativo.
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.addAll(lore("finance.detail-lore",
                "price", currency.format(asset.price(), locale),
                "change", (change >= 0 ? "<green>" : "<red>") + NumberUtil.percent(change, 2),
                "open", currency.format(asset.openPrice(), locale),
                "high", currency.format(asset.dayHigh(), locale),
                "low", currency.format(asset.dayLow(), locale),
                "cap", currency.format(asset.marketCap(), locale),
                "supply", asset.supply().toPlainString()));
        // A non-null real symbol marks an asset tied to a real-world pair; the finance service
        // picks the lore key and supplies the data age.
        String pair = asset.realSymbol();
        if (pair != null) {
            lore.add(Component.empty());
            lore.addAll(lore(core.finance().realLoreKey(asset),
                    "pair", pair, "age", core.finance().realAge(asset)));
        }
        // A sparkline needs at least two points, so shorter histories get no chart.
        if (history.size() >= 2) {
            lore.add(Component.empty());
            lore.add(mini(Sparkline.render(history, 30)));
            // The span is points times tick interval divided by one hour in milliseconds,
            // truncated: 120 points at 60,000 ms give 7,200,000 / 3,600,000 = 2 hours, while 30
            // points give 0.
            lore.addAll(lore("finance.detail-chart",
                    "points", String.valueOf(history.size()),
                    "span", String.valueOf(history.size() * core.finance().tickIntervalMillis() / 3_600_000L)));
        }
        set(13, ItemBuilder.of(asset.icon())
                .name(text("finance.asset-name", "asset", asset.display(), "symbol", asset.symbol()))
                .lore(lore).hideAll().build());

        // Compra em 3 níveis.
        for (int i = 0; i < BUY_SLOTS.length; i++) {
            BigDecimal amount = BUY_AMOUNTS[i];
            // A preview only, using money divided by price to 8 decimals, rounded down: 100 at a
            // price of 3 shows 33.33333333; the units actually bought come from
            // FinanceService.buy.
            BigDecimal units = amount.divide(asset.price(), 8, RoundingMode.DOWN);
            set(BUY_SLOTS[i], ItemBuilder.of(Material.LIME_CONCRETE)
                            .name(text("finance.buy-button", "amount", currency.format(amount, locale)))
                            .lore(lore("finance.buy-lore",
                                    "units", units.toPlainString(),
                                    "price", currency.format(asset.price(), locale)))
                            .hideAll().build(),
                    event -> buy(amount));
        }
        // Compra com valor livre.
        set(31, ItemBuilder.of(Material.WRITABLE_BOOK).name(text("finance.buy-custom"))
                        .lore(lore("finance.buy-custom-lore")).hideAll().build(),
                event -> {
                    // Passes the viewer's available balance to the amount prompt; the entered
                    // amount goes straight to buy, and cancelling reopens this menu on a later
                    // tick.
                    click();
                    core.input().requestAmount(viewer, core.messages().plain(text("finance.ask-amount")),
                            core.economy().available(owner, currency.id()),
                            this::buy, () -> openLater(this));
                });

        // Venda (só com posição aberta).
        if (!holding.empty()) {
            BigDecimal all = holding.units();
            // Half is truncated to 8 decimals, so 0.00000003 units gives a half of 0.00000001;
            // both sell previews value units at the current price.
            BigDecimal half = all.divide(BigDecimal.valueOf(2), 8, RoundingMode.DOWN);
            set(32, ItemBuilder.of(Material.ORANGE_CONCRETE)
                            .name(text("finance.sell-half", "units", half.toPlainString()))
                            .lore(lore("finance.sell-lore",
                                    "value", currency.format(half.multiply(asset.price()), locale)))
                            .hideAll().build(),
                    event -> sell(half));
            set(33, ItemBuilder.of(Material.RED_CONCRETE)
                            .name(text("finance.sell-all", "units", all.toPlainString()))
                            .lore(lore("finance.sell-lore",
                                    "value", currency.format(all.multiply(asset.price()), locale)))
                            .hideAll().build(),
                    event -> sell(all));
            // Posição do jogador.
            set(22, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(viewer)
                            .name(text("finance.holding-title"))
                            .lore(lore("finance.holding-lore",
                                    "units", holding.units().toPlainString(),
                                    "avg", currency.format(holding.avgPrice(), locale),
                                    "value", currency.format(holding.value(asset.price()), locale),
                                    "profit", (holding.profit(asset.price()).signum() >= 0 ? "<green>" : "<red>")
                                            + currency.format(holding.profit(asset.price()), locale),
                                    "percent", NumberUtil.percent(holding.profitPercent(asset.price()), 2)))
                            .hideAll().build());
        }

        // Ordem limite.
        set(34, ItemBuilder.of(Material.COMPARATOR).name(text("finance.limit-order"))
                        .lore(lore("finance.limit-order-lore")).hideAll().build(),
                event -> askLimitOrder());

        set((rows() - 1) * 9 + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                        .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(),
                event -> { click(); back(); });
    }

    /**
     * Permission gate for every trade path; on refusal it plays the error feedback and names the
     * missing permission node in the message.
     */
    private boolean mayTrade() {
        if (viewer.hasPermission("shadoweconomy.finance.trade")) return true;
        error();
        core.messages().send(viewer, "command.no-permission", "perm", "shadoweconomy.finance.trade");
        return false;
    }

    /**
     * The argument is money, not units; refresh runs on success and failure alike so the screen
     * matches the service state.
     */
    private void buy(BigDecimal money) {
        if (!mayTrade()) return;
        FinanceService.TradeResult result = core.finance().buy(viewer, asset, money);
        report(result, true);
        refresh();
    }

    /**
     * The argument is a unit count, either half or all of the holding as computed at the last
     * build.
     */
    private void sell(BigDecimal units) {
        if (!mayTrade()) return;
        FinanceService.TradeResult result = core.finance().sell(viewer, asset, units);
        report(result, false);
        refresh();
    }

    /**
     * On success it reports units, total and fee, and shows a null fee as zero. On failure the
     * message key comes from the outcome name, lowercased with underscores turned to hyphens: an
     * outcome FOO_BAR maps to finance.failed.foo-bar.
     */
    private void report(FinanceService.TradeResult result, boolean buying) {
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        if (result.ok()) {
            bigSuccess();
            core.messages().send(viewer, buying ? "finance.bought" : "finance.sold",
                    "units", result.units().toPlainString(),
                    "asset", asset.display(), "symbol", asset.symbol(),
                    "total", currency.format(result.total(), locale),
                    "fee", currency.format(result.fee() == null ? BigDecimal.ZERO : result.fee(), locale),
                    "price", currency.format(asset.price(), locale));
        } else {
            error();
            core.messages().send(viewer, "finance.failed." + result.outcome().name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }

    /**
     * Permission is checked once, before the first prompt; the prompts then run asynchronously
     * through the input service, and the order is placed only after both values parse.
     */
    private void askLimitOrder() {
        if (!mayTrade()) return;
        click();
        core.input().request(viewer, core.messages().plain(text("finance.ask-limit")),
                asset.price().toPlainString(), raw -> {
                    BigDecimal price = NumberUtil.parseAmount(raw, null);
                    // Zero, negative or unparsable prices are rejected; parseAmount returns the
                    // null fallback when it cannot parse.
                    if (price == null || price.signum() <= 0) {
                        core.messages().send(viewer, "common.invalid-number", "value", raw);
                        openLater(this);
                        return;
                    }
                    core.input().request(viewer, core.messages().plain(text("finance.ask-units")), "1", rawUnits -> {
                        BigDecimal units = NumberUtil.parseAmount(rawUnits, null);
                        if (units == null || units.signum() <= 0) {
                            core.messages().send(viewer, "common.invalid-number", "value", rawUnits);
                            openLater(this);
                            return;
                        }
                        // Direction is inferred from the limit: below the current price is a buy,
                        // equal or above is a sell, so a limit of 50 on an asset at 60 buys, while
                        // 60 or 70 sells.
                        boolean buy = price.compareTo(asset.price()) < 0;
                        core.finance().placeOrder(viewer, asset, buy, units, price);
                        core.messages().send(viewer, buy ? "finance.order-placed-buy" : "finance.order-placed-sell",
                                "asset", asset.display(), "units", units.toPlainString(), "price", price.toPlainString());
                        success();
                        openLater(this);
                    }, () -> openLater(this));
                }, () -> openLater(this));
    }
}
