/*
 * Implements four player commands from one class, chosen by a Mode passed in at construction:
 * portfolio, invest, divest and limit order. The mode fixes the command name, aliases, permission
 * and description, and decides which handler run calls. Invest and divest send a trade to the
 * finance service and report the TradeResult. Order checks units and limit price and places a
 * standing order. All three resolve the asset by symbol from argument 0.
 */
package net.lorletix.economy.finance.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.Holding;
import net.lorletix.economy.finance.gui.PortfolioMenu;

import org.bukkit.entity.Player;

/**
 * Kauf, Verkauf, Limit-Orders und das eigene Portfolio – eine Klasse, vier Modi.
 */
public final class TradeCommand extends ShadowCommand {

    /**
     * Each constant stands for one command registered by its own instance. The constructor, run
     * and complete all switch on it.
     */
    public enum Mode { PORTFOLIO, INVEST, DIVEST, ORDER }

    /**
     * Fixed at construction and only read afterwards, so one instance always serves the same
     * command.
     */
    private final Mode mode;

    public TradeCommand(EconomyCore core, Mode mode) {
        // The name must be chosen inside the super call, because the constructor cannot run
        // statements before super. The switch expression maps each mode to its command name.
        super(core, switch (mode) {
            case PORTFOLIO -> "portfolio";
            case INVEST -> "invest";
            case DIVEST -> "divest";
            case ORDER -> "order";
        });
        this.mode = mode;
        switch (mode) {
            case PORTFOLIO -> {
                aliases("pf");
                // Portfolio only needs the base finance permission. The three trading modes need
                // the trade permission.
                permission("shadoweconomy.finance");
                description("Show your investments");
            }
            case INVEST -> {
                aliases("buyasset");
                permission("shadoweconomy.finance.trade");
                description("Invest an amount in an asset");
            }
            case DIVEST -> {
                aliases("sellasset");
                permission("shadoweconomy.finance.trade");
                description("Sell units of an asset");
            }
            case ORDER -> {
                aliases("limitorder");
                permission("shadoweconomy.finance.trade");
                description("Limit order: buy or sell when the price gets there");
            }
        }
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        switch (mode) {
            case PORTFOLIO -> new PortfolioMenu(core, player).open();
            case INVEST -> invest(ctx, player);
            case DIVEST -> divest(ctx, player);
            case ORDER -> order(ctx, player);
        }
    }

    /**
     * Spends a money amount on an asset. ctx.amount gets the player's available balance in the
     * finance currency together with argument 1.
     */
    private void invest(CommandCtx ctx, Player player) {
        Asset asset = asset(ctx, 0);
        Currency currency = core.finance().currency();
        String account = player.getUniqueId().toString();
        BigDecimal money = ctx.amount(1, core.economy().available(account, currency.id()));

        FinanceService.TradeResult result =
                core.finance().buy(player, asset, money);
        Locale locale = core.messages().locale(player);
        if (result.ok()) {
            ctx.msg("finance.bought",
                    "units", result.units().toPlainString(),
                    "asset", asset.display(),
                    "symbol", asset.symbol(),
                    "total", currency.format(result.total(), locale),
                    "fee", currency.format(result.fee(), locale),
                    "price", currency.format(asset.price(), locale));
        } else {
            // A failed trade maps its outcome constant to a key suffix under "finance.failed.",
            // lowercased with underscores replaced by hyphens.
            ctx.msg("finance.failed." + result.outcome().name().toLowerCase(Locale.ROOT)
                    .replace('_', '-'));
        }
    }

    /**
     * Sells units of an asset. ctx.amount gets the units the player holds in that asset together
     * with argument 1.
     */
    private void divest(CommandCtx ctx, Player player) {
        Asset asset = asset(ctx, 0);
        Holding holding = core.finance().holding(player.getUniqueId().toString(), asset.id());
        BigDecimal units = ctx.amount(1, holding.units());

        FinanceService.TradeResult result = core.finance().sell(player, asset, units);
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(player);
        if (result.ok()) {
            ctx.msg("finance.sold",
                    "units", result.units().toPlainString(),
                    "asset", asset.display(),
                    "symbol", asset.symbol(),
                    "total", currency.format(result.total(), locale),
                    "fee", currency.format(result.fee(), locale),
                    "price", currency.format(asset.price(), locale));
        } else {
            ctx.msg("finance.failed." + result.outcome().name().toLowerCase(Locale.ROOT)
                    .replace('_', '-'));
        }
    }

    /**
     * Expects symbol, side, units and limit price. ctx.has(3) is checked before indexes up to 3
     * are read.
     */
    private void order(CommandCtx ctx, Player player) {
        if (!ctx.has(3)) {
            throw ctx.fail("finance.order-usage");
        }
        Asset asset = asset(ctx, 0);
        // Any side starting with "b" or "c" counts as a buy, and everything else, such as "sell",
        // counts as a sell. A missing side defaults to "buy".
        boolean buy = ctx.lower(1, "buy").startsWith("b") || ctx.lower(1, "").startsWith("c");
        BigDecimal units = NumberUtil.parseAmount(ctx.str(2), null);
        BigDecimal price = NumberUtil.parseAmount(ctx.str(3), null);
        // Both units and limit price must parse and be strictly positive. The error quotes
        // everything from argument 2 onward.
        if (units == null || units.signum() <= 0 || price == null || price.signum() <= 0) {
            throw ctx.fail("common.invalid-number", "value", ctx.rest(2));
        }
        core.finance().placeOrder(player, asset, buy, units, price);
        ctx.msg(buy ? "finance.order-placed-buy" : "finance.order-placed-sell",
                "asset", asset.display(),
                "units", units.toPlainString(),
                "price", price.toPlainString());
    }

    /**
     * Resolves the symbol at index to an asset, or throws unknown-asset, quoting "-" for a missing
     * argument.
     */
    private Asset asset(CommandCtx ctx, int index) {
        Asset asset = core.finance().assetBySymbol(ctx.str(index));
        if (asset == null) {
            throw ctx.fail("finance.unknown-asset", "asset", ctx.str(index, "-"));
        }
        return asset;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Portfolio takes no arguments, so it offers nothing. Every other mode starts with a
        // lowercase asset symbol.
        if (mode == Mode.PORTFOLIO) {
            return List.of();
        }
        if (index == 0) {
            List<String> options = new ArrayList<>();
            for (Asset asset : core.finance().assets()) {
                options.add(asset.symbol().toLowerCase(Locale.ROOT));
            }
            return options;
        }
        if (mode == Mode.ORDER && index == 1) {
            return List.of("buy", "sell");
        }
        // For invest and divest, argument 1 is an amount, so sample sizes and "all" are suggested.
        // Order's later arguments get no suggestions.
        if (index == 1) {
            return List.of("100", "1000", "all");
        }
        return List.of();
    }
}
