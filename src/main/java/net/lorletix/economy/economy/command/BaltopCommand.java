/*
 * Shows the leaderboard for one currency, which is the primary currency when no argument is given.
 * It refreshes the shared baltop snapshot when the snapshot is more than 5000 ms old, then either
 * opens BaltopMenu for a player sender or prints up to ten ranked lines and the currency total for
 * any other sender.
 */
package net.lorletix.economy.economy.command;

import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.economy.BaltopService;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.gui.BaltopMenu;

import org.bukkit.entity.Player;

/**
 * /baltop [currency] - the leaderboard, as a GUI (or chat lines for a
 * console sender). The snapshot is refreshed only when it is older than
 * five seconds.
 */
public final class BaltopCommand extends ShadowCommand {

    public BaltopCommand(EconomyCore core) {
        super(core, "baltop");
        aliases("moneytop", "topbalance");
        permission("shadoweconomy.baltop");
        description("The leaderboard of the richest players");
    }

    @Override
    protected void run(CommandCtx ctx) {
        Currency currency = ctx.has(0)
                ? core.currencies().find(ctx.str(0)) : core.currencies().primary();
        // An unknown id fails here and the message names the argument the sender typed.
        if (currency == null) throw ctx.fail("common.unknown-currency", "currency", ctx.str(0));

        // The refresh comes before the branch, so the menu and the console output both read a
        // snapshot that is at most about five seconds old.
        core.baltop().refreshIfOlderThan(5_000);

        Player player = ctx.playerOrNull();
        if (player != null) {
            new BaltopMenu(core, player, currency).open();
            return;
        }
        // Console: print the top ten as chat lines.
        Locale locale = core.messages().locale(ctx.sender());
        ctx.msg("baltop.header", "currency", currency.display());
        List<BaltopService.Entry> top = core.baltop().top(currency.id());
        // The loop caps the output at ten lines; with three entries it prints three lines,
        // numbered 1 to 3 because the position is i + 1.
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            BaltopService.Entry entry = top.get(i);
            ctx.msg("baltop.line", "position", String.valueOf(i + 1), "player", entry.name(),
                    "amount", currency.format(entry.amount(), locale));
        }
        // The total comes from the service for the whole currency, not from the lines printed
        // above.
        ctx.msg("baltop.total", "amount",
                currency.format(core.baltop().total(currency.id()), locale));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return index == 0 ? core.currencies().ids() : List.of();
    }
}
