/*
 * Carries out the licence subcommands. run normalizes the action, then dispatches claim, activate,
 * refresh and reload, and falls back to the info page for anything else. The helpers turn tiers,
 * states, limits and module flags into localized text through the core's message service. describe
 * builds the one-line licence summary that both activation and info use. Every method is static
 * and reads licence state from the LicenseService taken from the core.
 */
package net.lorletix.economy.license.command;

import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.ShadowEconomyPlugin;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.config.ConfigService;
import net.lorletix.economy.license.License;
import net.lorletix.economy.license.LicenseKey;
import net.lorletix.economy.license.LicenseService;
import net.lorletix.economy.license.Limits;

import org.bukkit.command.CommandSender;

/**
 * Azioni di licenza del comando {@code /shadoweconomy}.
 */
public final class LicenseTools {

    private LicenseTools() {}

    /**
     * @param action azione richiesta, già normalizzata (minuscolo)
     * @param argument resto della riga di comando
     */
    public static void run(EconomyCore core, CommandCtx ctx, String action, String argument) {
        LicenseService lic = core.license();
        // A first word of "license", "licenza" or "licence" is treated as a prefix, and the second
        // word becomes the action; e.g. "license activate ABC" yields action "activate" and
        // argument "ABC".
        if ("license".equals(action) || "licenza".equals(action) || "licence".equals(action)) {
            // /shadoweconomy license info  → usa la seconda parola come azione reale
            String[] pezzi = argument.trim().split("\\s+", 2);
            // With nothing after the prefix, split returns a single empty string, so the action
            // stays "license" and ends in the default branch: an unknown-action notice, then the
            // info page.
            if (!pezzi[0].isEmpty()) {
                action = pezzi[0].toLowerCase(Locale.ROOT);
                argument = pezzi.length > 1 ? pezzi[1] : "";
            }
        }
        switch (action) {
            case "claim" -> {
                // ctx.fail returns an exception that is thrown here, aborting the command with the
                // usage message; the key is trimmed before claiming.
                if (argument.isBlank()) throw ctx.fail("license.claim-usage");
                lic.claim(ctx.sender(), argument.trim());
            }
            case "activate" -> activate(ctx, lic, argument);
            case "refresh" -> {
                // The licence is reloaded first, so the tier reported afterwards reflects the
                // refreshed state.
                lic.reload();
                ctx.msg("license.refreshed", "tier", tierName(core, ctx, lic.tier()));
            }
            case "reload" -> {
                // Reload also requires shadoweconomy.admin; no other action checks it here.
                ctx.require("shadoweconomy.admin");
                // Wall-clock time is taken around the full reload and reported in milliseconds.
                long t0 = System.currentTimeMillis();
                ((ShadowEconomyPlugin) core.plugin()).reloadEverything();
                // Problems are read after the reload. Their count goes into the summary, then each
                // problem is sent as its own message using its key and placeholders.
                List<ConfigService.Problem> problemi = core.configs().problemDetails();
                ctx.msg("eco.reloaded",
                    "ms", String.valueOf(System.currentTimeMillis() - t0),
                    "problems", String.valueOf(problemi.size()));
                for (ConfigService.Problem p : problemi) ctx.msg(p.key(), p.placeholders());
            }
            default -> {
                // A blank action and info, stato, status or help show the info page silently; any
                // other word first prints the unknown-action notice.
                if (!action.isBlank() && !"info".equals(action) && !"stato".equals(action)
                    && !"status".equals(action) && !"help".equals(action)) {
                    ctx.msg("license.unknown-action", "action", action);
                }
                info(core, ctx, lic);
            }
        }
    }

    private static void activate(CommandCtx ctx, LicenseService lic, String key) {
        if (key.isBlank()) throw ctx.fail("license.activate-usage");
        EconomyCore core = ctx.core();
        // On failure the status is mapped to a message key by reasonKeyOf and shown localized. On
        // success the licence summary is shown, then the tier read back from the service rather
        // than from the result.
        LicenseKey.Result r = lic.activate(key);
        if (!r.ok()) {
            ctx.msg("license.activate-failed",
                "status", core.messages().string(ctx.sender(), LicenseService.reasonKeyOf(r.status())));
            return;
        }
        ctx.msg("license.activate-ok", "licence", describe(core, ctx.sender(), r.license()));
        ctx.msg("license.tier", "tier", tierName(core, ctx, lic.tier()));
    }

    private static void info(EconomyCore core, CommandCtx ctx, LicenseService lic) {
        // Order of output: tier and state, status reason, licence details if a licence is loaded,
        // grace days only in GRACE state, fingerprint, numeric limits, module flags, and an
        // upgrade hint when not premium.
        Limits limiti = lic.limits();
        CommandSender lettore = ctx.sender();
        ctx.msg("license.info-header");
        // The state key is built from the enum name lowercased with Locale.ROOT, so it does not
        // depend on the server locale.
        ctx.msg("license.info-version",
            "tier", tierName(core, ctx, lic.tier()),
            "state", core.messages().string(lettore,
                "license.state-name." + lic.state().name().toLowerCase(Locale.ROOT)));
        ctx.msg("license.info-status", "reason", core.messages().string(lettore, lic.reasonKey()));

        License licenza = lic.license();
        if (licenza != null) {
            ctx.msg("license.info-licence", "licence", describe(core, lettore, licenza));
            ctx.msg("license.info-key", "masked", lic.maskedKey());
            // Days left are omitted for perpetual licences.
            if (!licenza.isPerpetual()) ctx.msg("license.info-days", "days", String.valueOf(licenza.daysLeft()));
        }
        if (lic.state() == LicenseService.State.GRACE) {
            ctx.msg("license.info-grace", "days", String.valueOf(lic.graceDaysLeft()));
        }
        ctx.msg("license.info-server", "fingerprint", lic.fingerprint());
        ctx.msg("license.info-limits",
            "players", limit(core, lettore, limiti.maxOnlinePlayers()),
            "currencies", limit(core, lettore, limiti.maxCurrencies()),
            "chestshops", limit(core, lettore, limiti.maxChestShops()));
        ctx.msg("license.info-modules-1",
            "auction", mark(core, lettore, limiti.auction()),
            "district", mark(core, lettore, limiti.district()),
            "finance", mark(core, lettore, limiti.finance()));
        ctx.msg("license.info-modules-2",
            "mining", mark(core, lettore, limiti.mining()),
            "tokens", mark(core, lettore, limiti.tokens()),
            "bank", mark(core, lettore, limiti.bank()));
        ctx.msg("license.info-modules-3",
            "mysql", mark(core, lettore, limiti.mysql()),
            "network", mark(core, lettore, limiti.network()));
        if (!lic.isPremium()) ctx.msg("license.upgrade-hint");
    }

    private static String mark(EconomyCore core, CommandSender lettore, boolean on) {
        return core.messages().raw(lettore, on ? "license.info-on" : "license.info-off");
    }

    private static String limit(EconomyCore core, CommandSender lettore, int value) {
        // A negative limit means unlimited and shows the localized word; e.g. -1 gives the
        // license.unlimited text, while 20 gives "20".
        return value < 0 ? core.messages().string(lettore, "license.unlimited") : String.valueOf(value);
    }

    private static String tierName(EconomyCore core, CommandCtx ctx, LicenseService.Tier tier) {
        // The tier enum name is lowercased with Locale.ROOT and appended to license.tier-name. to
        // pick the display text.
        return core.messages().string(ctx.sender(), "license.tier-name."
            + tier.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Builds "id - platform - owner - expiry", leaving out the owner part when it is blank. The
     * expiry part is either the perpetual text, or the expires message rendered with the date and
     * reduced to plain text.
     */
    public static String describe(EconomyCore core, CommandSender lettore,
                                  License licenza) {
        StringBuilder sb = new StringBuilder();
        sb.append(licenza.id()).append(" - ").append(licenza.platform().name());
        if (!licenza.owner().isBlank()) sb.append(" - ").append(licenza.owner());
        sb.append(" - ").append(licenza.isPerpetual()
            ? core.messages().string(lettore, "license.licence-perpetual")
            : core.messages().plain(core.messages().render(lettore, "license.licence-expires",
                "date", String.valueOf(licenza.expiryDate()))));
        return sb.toString();
    }
}
