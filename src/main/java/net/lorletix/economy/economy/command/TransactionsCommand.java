/*
 * Opens the transaction history menu for the sender's own account. With a name argument and the
 * extra "others" permission, it resolves that name to a stored account and opens that account's
 * ledger instead. Tab completion offers account names only to senders holding that permission.
 */
package net.lorletix.economy.economy.command;

import java.util.List;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.gui.HistoryMenu;

import org.bukkit.entity.Player;

/** {@code /transactions} — your own ledger; staff may pass a player name. */
public final class TransactionsCommand extends ShadowCommand {

    public TransactionsCommand(EconomyCore core) {
        super(core, "transactions");
        aliases("tx", "history");
        permission("shadoweconomy.transactions");
        description("Your transaction history");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String owner = player.getUniqueId().toString();
        String name = player.getName();

        // owner and name start as the sender's own and are replaced only when a stored account
        // matches the given name; the menu always opens for the sending player.
        if (ctx.has(0)) {
            ctx.require("shadoweconomy.transactions.others");
            Account account = core.accounts().findByName(ctx.str(0));
            if (account == null) {
                throw ctx.fail("command.unknown-player", "name", ctx.str(0));
            }
            owner = account.owner();
            name = account.name();
        }
        new HistoryMenu(core, player, owner, name).open();
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Without the others permission no names are suggested, matching the check in run.
        if (arg == 0 && ctx.permission("shadoweconomy.transactions.others")) {
            return core.accounts().nameSuggestions();
        }
        return List.of();
    }
}
