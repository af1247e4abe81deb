/*
 * Implements the balance command. With no argument it lists the sender's own wallet. With one
 * argument that names a currency, it shows the sender's balance in that currency. Otherwise the
 * first argument is a player name, and the command shows that player's whole wallet or, with a
 * second argument, one currency. The sender's own account is looked up by the UUID string, and
 * another player's by name. showAll builds the multi-line listing for both the own and the
 * other-player paths.
 */
package net.lorletix.economy.economy.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;

import org.bukkit.entity.Player;

/**
 * /balance [player|currency] [currency].
 */
public final class BalanceCommand extends ShadowCommand {

    public BalanceCommand(EconomyCore core) {
        super(core, "balance");
        aliases("bal", "money");
        permission("shadoweconomy.balance");
        description("Show your balance, or another player's");
    }

    @Override
    protected void run(CommandCtx ctx) {
        Locale locale = core.messages().locale(ctx.sender());

        // With no arguments the sender's own wallet is listed, keyed by the player's UUID as a
        // string.
        if (!ctx.has(0)) {
            Player player = ctx.player();
            Account account = core.accounts().account(player.getUniqueId().toString());
            showAll(ctx, account, locale, false);
            return;
        }

        // One argument: a currency id means "my balance in that", anything
        // else is a player name.
        Currency currency = core.currencies().find(ctx.str(0));
        // A currency match counts only when there is no second argument, so "/balance gems gems"
        // falls through and treats the first "gems" as a player name.
        if (currency != null && !ctx.has(1)) {
            Player player = ctx.player();
            Account account = core.accounts().account(player.getUniqueId().toString());
            ctx.msg("balance.own-single",
                    "currency", currency.display(),
                    "amount", currency.format(account.balance(currency.id()), locale));
            return;
        }

        // The extra permission is checked before findByName runs, so a sender without it never
        // triggers a name lookup.
        ctx.require("shadoweconomy.balance.others");
        Account account = core.accounts().findByName(ctx.str(0));
        if (account == null) throw ctx.fail("command.unknown-player", "name", ctx.str(0));

        // A second argument must be a known currency; an unknown id fails with the id the sender
        // typed.
        if (ctx.has(1)) {
            Currency other = core.currencies().find(ctx.str(1));
            if (other == null) throw ctx.fail("common.unknown-currency", "currency", ctx.str(1));
            ctx.msg("balance.other-single", "player", account.name(),
                    "currency", other.display(),
                    "amount", other.format(account.balance(other.id()), locale));
            return;
        }
        // Passing true selects the other-player header key instead of the own-wallet one.
        showAll(ctx, account, locale, true);
    }

    /** The full wallet listing: every currency, with held amounts flagged. */
    private void showAll(CommandCtx ctx, Account account, Locale locale, boolean other) {
        ctx.msg(other ? "balance.other-header" : "balance.own-header",
                "player", account.name() == null ? "?" : account.name());
        for (Currency currency : core.currencies().all()) {
            BigDecimal amount = account.balance(currency.id());
            BigDecimal held = account.held(currency.id());
            // Always show the default currency; hide empty secondary currencies.
            if (amount.signum() == 0 && !currency.id().equals(core.currencies().defaultId())) continue;
            ctx.msg("balance.line",
                    "currency", currency.display(),
                    "amount", currency.format(amount, locale),
                    "held", held.signum() > 0 ? currency.format(held, locale) : "");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>(core.currencies().ids());
            // Player names are added after the currency ids, and only for senders who may view
            // other wallets.
            if (ctx.permission("shadoweconomy.balance.others")) out.addAll(core.accounts().nameSuggestions());
            return out;
        }
        if (index == 1) return core.currencies().ids();
        return List.of();
    }
}
