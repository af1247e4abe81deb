/*
 * Serves as the player entry point to the exchange. With no argument it opens the main finance
 * menu, and with a symbol it opens that asset's chart menu. An "admin" first argument goes to a
 * branch that needs an extra permission. There, an admin can run a market step, set a price, start
 * a timed event or toggle trading for an asset, and each change is saved through the finance
 * service. Tab completion suggests asset symbols in lowercase, plus the admin actions for
 * permitted senders.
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
import net.lorletix.economy.finance.MarketSimulator;
import net.lorletix.economy.finance.gui.AssetMenu;
import net.lorletix.economy.finance.gui.FinanceMenu;

import org.bukkit.entity.Player;

/**
 * /crypto – das Haupttor zur Börse. Es öffnet das Menü oder direkt das Chart
 * eines genannten Symbols. Für Admins: manueller Marktschritt, Kurs setzen,
 * Ereignisse auslösen und den Handel eines Werts aussetzen.
 */
public final class FinanceCommand extends ShadowCommand {

    /**
     * Registers "crypto" with three aliases and restricts it to players, since run starts with
     * ctx.player().
     */
    public FinanceCommand(EconomyCore core) {
        super(core, "crypto");
        aliases("stocks", "finance", "exchange");
        permission("shadoweconomy.finance");
        description("Open the exchange: crypto, shares and companies");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String first = ctx.lower(0, "");

        // "admin" is matched before the symbol lookup, so it always goes to the admin branch.
        if (first.equals("admin")) {
            admin(ctx);
            return;
        }
        if (first.isEmpty()) {
            new FinanceMenu(core, player).open();
            return;
        }
        // Ein Symbol direkt genannt: dieses Chart ohne Umweg aufklappen.
        Asset asset = core.finance().assetBySymbol(first);
        if (asset == null) {
            throw ctx.fail("finance.unknown-asset", "asset", ctx.str(0));
        }
        new AssetMenu(core, player, asset).open();
    }

    /**
     * Checks the admin permission first, then dispatches on argument 1. Missing or unknown actions
     * print the admin usage.
     */
    private void admin(CommandCtx ctx) {
        ctx.require("shadoweconomy.finance.admin");
        String action = ctx.lower(1, "");
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(ctx.sender());

        switch (action) {
            case "tick" -> {
                // A manual market step is only allowed when this instance is primary according to
                // core.sync(). Otherwise the command fails before anything is scheduled.
                if (!core.sync().primary()) {
                    throw ctx.fail("market.admin-not-primary");
                }
                // The tick runs on the async scheduler, and the confirmation is passed back
                // through the global scheduler instead of being sent from the async task.
                core.scheduler().async(() -> {
                    core.finance().tick();
                    core.scheduler().global(() -> ctx.msg("finance.admin-ticked"));
                });
            }
            case "set" -> {
                Asset asset = asset(ctx, 2);
                // Assets that follow a real price cannot be set or given events by hand. Both
                // actions throw the real-price failure for them.
                if (asset.followsReal()) {
                    throw ctx.fail("finance.admin-real-price", "asset", asset.display());
                }
                BigDecimal price = NumberUtil.parseAmount(ctx.str(3), null);
                // A null from parseAmount or a zero or negative price is rejected, and a missing
                // argument is quoted as "-".
                if (price == null || price.signum() <= 0) {
                    throw ctx.fail("common.invalid-number", "value", ctx.str(3, "-"));
                }
                asset.price(price);
                // The previous close is set to the new price as well, so both hold the same value
                // after the change. Only then is the asset saved.
                asset.prevClose(price);
                core.finance().save(asset);
                ctx.msg("finance.admin-price-set",
                        "asset", asset.display(),
                        "price", currency.format(price, locale));
            }
            case "event" -> {
                Asset asset = asset(ctx, 2);
                if (asset.followsReal()) {
                    throw ctx.fail("finance.admin-real-price", "asset", asset.display());
                }
                // The event kind defaults to NEWS and is uppercased. It must exactly match a
                // MarketSimulator.Event constant name, or the invalid-number message is sent.
                String kind = ctx.str(3, "NEWS").toUpperCase(Locale.ROOT);
                boolean known = false;
                for (MarketSimulator.Event event : MarketSimulator.Event.values()) {
                    if (event.name().equals(kind)) {
                        known = true;
                    }
                }
                if (!known) {
                    throw ctx.fail("common.invalid-number", "value", ctx.str(3, "-"));
                }
                // Ein Ereignis wirkt sechs Marktschritte lang.
                asset.event(kind, System.currentTimeMillis()
                        + core.finance().tickIntervalMillis() * 6L);
                core.finance().save(asset);
                String eventKey = "finance.event-name." + kind.toLowerCase(Locale.ROOT);
                // If the message lookup returns the key itself, the event has no translated name
                // and the raw constant name is shown instead.
                String eventName = core.messages().string(ctx.sender(), eventKey);
                ctx.msg("finance.admin-event-set",
                        "asset", asset.display(),
                        "event", eventName.equals(eventKey) ? kind : eventName);
            }
            case "suspend" -> {
                Asset asset = asset(ctx, 2);
                // Suspend is a toggle: each call flips enabled and saves it. The message reports
                // the new state, resumed or suspended.
                asset.enabled(!asset.enabled());
                core.finance().save(asset);
                ctx.msg(asset.enabled() ? "finance.admin-resumed" : "finance.admin-suspended",
                        "asset", asset.display());
            }
            default -> ctx.msg("finance.admin-usage");
        }
    }

    /**
     * Resolves argument index to an asset by symbol, or throws unknown-asset, quoting "-" when the
     * argument is missing.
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
        if (index == 0) {
            List<String> options = new ArrayList<>();
            for (Asset asset : core.finance().assets()) {
                options.add(asset.symbol().toLowerCase(Locale.ROOT));
            }
            // "admin" is offered only to senders holding the admin permission, but the admin
            // actions further down are suggested without that check.
            if (ctx.permission("shadoweconomy.finance.admin")) {
                options.add("admin");
            }
            return options;
        }
        if (index == 1 && ctx.lower(0, "").equals("admin")) {
            return List.of("tick", "set", "event", "suspend");
        }
        if (index == 2 && ctx.lower(0, "").equals("admin")) {
            List<String> options = new ArrayList<>();
            for (Asset asset : core.finance().assets()) {
                options.add(asset.symbol().toLowerCase(Locale.ROOT));
            }
            return options;
        }
        // This checks only argument 1, not that argument 0 is "admin". The event names are a fixed
        // list kept separately from MarketSimulator.Event.
        if (index == 3 && ctx.lower(1, "").equals("event")) {
            return List.of("RALLY", "CRASH", "BUBBLE", "HALVING", "NEWS", "CALM");
        }
        return List.of();
    }
}
