/*
 * Registers the shadoweconomy command with its aliases and admin licence permission. Each
 * invocation is handed to LicenseTools with the first argument lowercased ("info" passed as its
 * default) and the rest of the line. Tab completion offers the five action names for the first
 * argument only.
 */
package net.lorletix.economy.license.command;

import java.util.List;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;

/** Gestione licenza, versione e reload del plugin. */
public final class LicenseCommand extends ShadowCommand {

    public LicenseCommand(EconomyCore core) {
        super(core, "shadoweconomy");
        aliases("shadoweco", "selicense");
        permission("shadoweconomy.admin.license");
        description("Licence, version and reload of ShadowEconomy");
    }

    @Override
    protected void run(CommandCtx ctx) {
        LicenseTools.run(core, ctx, ctx.lower(0, "info"), ctx.rest(1));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument gets suggestions; later positions get an empty list.
        return index == 0 ? List.of("info", "claim", "activate", "refresh", "reload") : List.of();
    }
}
