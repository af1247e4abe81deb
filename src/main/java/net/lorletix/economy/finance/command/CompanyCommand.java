/*
 * Handles the company subcommand, which opens a company menu or lets a player found a company, pay
 * money into its treasury, pay out a dividend or view its figures. Subcommands that act on an
 * existing company resolve it through the shared company helper from argument 1, which aborts with
 * an unknown-company message. Every change goes through the finance service, which returns an
 * outcome. OK sends a success message, and any other outcome is turned into a message key suffix.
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
import net.lorletix.economy.finance.Company;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.gui.CompanyMenu;

import org.bukkit.entity.Player;

/**
 * Die Aktien-Gesellschaften: gründen, einzahlen, ausschütten, anschauen.
 */
public final class CompanyCommand extends ShadowCommand {

    /**
     * Registers the command as "company" with the alias "corp" and a single permission, and
     * restricts it to players because every path reads ctx.player().
     */
    public CompanyCommand(EconomyCore core) {
        super(core, "company");
        aliases("corp");
        permission("shadoweconomy.finance.company");
        description("Found and run a listed company");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // A missing first argument becomes the empty string, so a bare /company opens the menu
        // just like "list".
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "", "list" -> new CompanyMenu(core, player).open();
            case "create" -> create(ctx, player);
            case "deposit" -> deposit(ctx, player);
            case "dividend" -> dividend(ctx, player);
            case "info" -> info(ctx);
            default -> ctx.msg("finance.company-usage");
        }
    }

    /**
     * Expects a name, a share count and a starting capital. ctx.has(3) is checked before any of
     * them is read, so missing arguments produce the usage message.
     */
    private void create(CommandCtx ctx, Player player) {
        if (!ctx.has(3)) {
            throw ctx.fail("finance.company-create-usage");
        }
        String name = ctx.str(1);
        long shares;
        try {
            // The share count must parse as a whole long. A value like "1e3" or "1,000" raises
            // NumberFormatException and produces the invalid-number message quoting argument 2.
            shares = Long.parseLong(ctx.str(2));
        } catch (NumberFormatException e) {
            throw ctx.fail("common.invalid-number", "value", ctx.str(2));
        }
        // parseAmount is given a null fallback, so an unreadable capital comes back as null and is
        // reported the same way.
        BigDecimal capital = NumberUtil.parseAmount(ctx.str(3), null);
        if (capital == null) {
            throw ctx.fail("common.invalid-number", "value", ctx.str(3));
        }
        // Name, share count and capital are handed over unchecked, so any range rules are left to
        // createCompany and come back as its outcome.
        var outcome = core.finance().createCompany(player, name, shares, capital);
        if (outcome == FinanceService.CompanyOutcome.OK) {
            Currency currency = core.finance().currency();
            ctx.msg("finance.company-created",
                    "company", name,
                    "shares", String.valueOf(shares),
                    "capital", currency.format(capital, core.messages().locale(player)));
        } else {
            // The failure key comes from the outcome constant: lowercased with the root locale,
            // underscores turned into hyphens. A constant named A_B would give
            // "finance.company-failed.a-b".
            ctx.msg("finance.company-failed." + outcome.name().toLowerCase(Locale.ROOT)
                    .replace('_', '-'));
        }
    }

    /**
     * Resolves the company from argument 1. The amount at argument 2 goes to ctx.amount together
     * with the player's available balance in the finance currency.
     */
    private void deposit(CommandCtx ctx, Player player) {
        Company company = company(ctx, 1);
        BigDecimal amount = ctx.amount(2, core.economy().available(
                player.getUniqueId().toString(), core.finance().currency().id()));
        var outcome = core.finance().depositToCompany(player, company, amount);
        if (outcome == FinanceService.CompanyOutcome.OK) {
            ctx.msg("finance.company-deposited",
                    "company", company.name(),
                    "amount", core.finance().currency().format(amount, core.messages().locale(player)));
        } else {
            ctx.msg("finance.company-failed." + outcome.name().toLowerCase(Locale.ROOT)
                    .replace('_', '-'));
        }
    }

    /**
     * Reads an optional percentage at argument 2 and asks the finance service to pay it out from
     * the company.
     */
    private void dividend(CommandCtx ctx, Player player) {
        Company company = company(ctx, 1);
        double percent;
        try {
            // A missing argument defaults to "10". The percent sign is removed and a decimal comma
            // becomes a point, so "12,5%" parses as 12.5.
            percent = Double.parseDouble(ctx.str(2, "10").replace("%", "").replace(",", "."));
        } catch (NumberFormatException e) {
            throw ctx.fail("common.invalid-number", "value", ctx.str(2, "-"));
        }
        var outcome = core.finance().payDividend(player, company, percent);
        if (outcome == FinanceService.CompanyOutcome.OK) {
            ctx.msg("finance.company-dividend-paid",
                    "company", company.name(),
                    "percent", String.valueOf(percent));
        } else {
            ctx.msg("finance.company-failed." + outcome.name().toLowerCase(Locale.ROOT)
                    .replace('_', '-'));
        }
    }

    /**
     * Shows a company's founder, share price, total and free shares, treasury and book value per
     * share, formatted in the sender's locale.
     */
    private void info(CommandCtx ctx) {
        Company company = company(ctx, 1);
        // The share price comes from the asset linked by the company's assetId. If no asset is
        // found, the price shows as "-", and a null founder shows as "?".
        Asset share = core.finance().asset(company.assetId());
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(ctx.sender());
        ctx.msg("finance.company-info",
                "company", company.name(),
                "founder", company.founderName() == null ? "?" : company.founderName(),
                "price", share == null ? "-" : currency.format(share.price(), locale),
                "shares", String.valueOf(company.sharesTotal()),
                "free", String.valueOf(company.sharesFree()),
                "treasury", currency.format(company.treasury(), locale),
                "book", currency.format(company.bookValuePerShare(), locale));
    }

    /**
     * Looks up the company named at the given index and throws the unknown-company failure if
     * there is none. When the argument is missing, the message quotes "-".
     */
    private Company company(CommandCtx ctx, int index) {
        Company company = core.finance().company(ctx.str(index));
        if (company == null) {
            throw ctx.fail("finance.company-unknown", "company", ctx.str(index, "-"));
        }
        return company;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Argument 0 offers the five subcommands. "" is left out even though run accepts it.
        if (index == 0) {
            return List.of("list", "create", "deposit", "dividend", "info");
        }
        String sub = ctx.lower(0, "");
        // Every subcommand except create takes a company at argument 1, so company ids are
        // offered. create's argument 1 is a new name and gets nothing.
        if (index == 1 && !sub.equals("create")) {
            List<String> names = new ArrayList<>();
            for (Company company : core.finance().companies()) {
                names.add(company.id());
            }
            return names;
        }
        if (index == 2 && sub.equals("create")) {
            return List.of("100", "1000", "10000");
        }
        // Suggests common dividend percentages. For create, the index-2 slot instead suggests
        // share counts.
        if (index == 2 && sub.equals("dividend")) {
            return List.of("5", "10", "25");
        }
        return List.of();
    }
}
