/*
 * Opens a new wallet menu for the sending player each time the command runs; it is player-only and
 * has its own permission.
 */
package net.lorletix.economy.economy.command;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.economy.gui.WalletMenu;

/** {@code /wallet} — opens the player's wallet menu. */
public final class WalletCommand extends ShadowCommand {

    public WalletCommand(EconomyCore core) {
        super(core, "wallet");
        aliases("purse");
        permission("shadoweconomy.wallet");
        description("Open your wallet");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A new menu on each call, so balances are read when the menu builds.
        new WalletMenu(core, ctx.player()).open();
    }
}
