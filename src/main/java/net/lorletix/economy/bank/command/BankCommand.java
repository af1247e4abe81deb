/*
 * Handles the bank command: argument 0 picks a subcommand, player subcommands call BankService and
 * turn its Result into a message, and the info and admin branches work on accounts looked up by
 * name. Each player subcommand reads its amount from argument 1 and gives ctx.amount a second
 * figure matching the action: wallet available, bank balance, credit limit or loan outstanding.
 * The admin interest and collect runs execute on an async task and post their confirmation through
 * the global scheduler. Tab completion offers subcommands first, then names or sample amounts.
 */
package net.lorletix.economy.bank.command;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.bank.Loan;
import net.lorletix.economy.bank.gui.BankMenu;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.entity.Player;

/**
 * Bank command. With no arguments it opens the menu for players; the subcommands cover
 * deposit/withdrawal, term deposits, lending, repayment and, for admins, direct deposits,
 * the interest/instalment triggers and debt forgiveness.
 */
public final class BankCommand extends ShadowCommand {

    public BankCommand(EconomyCore core) {
        super(core, "bank");
        aliases("account");
        // info with a name and every admin branch add their own ctx.require checks on top of this
        // permission.
        permission("shadoweconomy.bank");
        description("Deposit, earn interest and take out a loan");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String sub = ctx.lower(0, "");
        // admin and info are dispatched before ctx.player() is called; every case in the switch
        // below goes through the sender as a player.
        if (sub.equals("admin")) { admin(ctx); return; }
        if (sub.equals("info")) { info(ctx); return; }

        Player player = ctx.player();
        BankService bank = core.bank();
        Currency currency = bank.currency();
        Locale locale = core.messages().locale(player);
        String owner = player.getUniqueId().toString();

        switch (sub) {
            // With no argument the menu opens and no message is sent.
            case "" -> new BankMenu(core, player).open();

            // The deposit figure is the wallet's available amount in the bank currency, not the
            // raw wallet balance.
            case "deposit" -> report(ctx, bank.deposit(player,
                            ctx.amount(1, core.economy().available(owner, currency.id()))),
                    currency, locale, "bank.deposited");

            case "withdraw" -> report(ctx, bank.withdraw(player, ctx.amount(1, bank.balance(owner))),
                    currency, locale, "bank.withdrawn");

            case "term" -> report(ctx, bank.openTerm(player, ctx.amount(1, bank.balance(owner))),
                    currency, locale, "bank.term-opened");

            case "break" -> report(ctx, bank.breakTerm(player), currency, locale, "bank.term-broken");

            case "loan" -> report(ctx, bank.borrow(player, ctx.amount(1, bank.creditLimit(player))),
                    currency, locale, "bank.loan-taken");

            case "repay" -> {
                // The loan is looked up first so the amount can be tied to its outstanding debt;
                // with no repayable loan the command fails before any amount is parsed.
                Loan loan = bank.repayableLoanOf(owner);
                if (loan == null) throw ctx.fail("bank.no-loan");
                report(ctx, bank.repay(player, ctx.amount(1, loan.outstanding())), currency, locale, "bank.repaid");
            }

            // Any unrecognised subcommand only prints usage.
            default -> ctx.msg("bank.usage");
        }
    }

    private void info(CommandCtx ctx) {
        BankService bank = core.bank();
        Currency currency = bank.currency();
        Locale locale = core.messages().locale(ctx.sender());

        String owner;
        String name;
        // Naming a player needs the extra others permission and an account found by that name;
        // otherwise the sender's own UUID and name are used.
        if (ctx.has(1)) {
            ctx.require("shadoweconomy.bank.others");
            Account account = core.accounts().findByName(ctx.str(1));
            if (account == null) throw ctx.fail("command.unknown-player", "name", ctx.str(1));
            owner = account.owner();
            name = account.name();
        } else {
            owner = ctx.player().getUniqueId().toString();
            name = ctx.player().getName();
        }

        Loan loan = bank.repayableLoanOf(owner);
        // Debt, instalment and due show "-" when no repayable loan exists; an overdue loan shows
        // zero time left instead of a negative duration.
        ctx.msg("bank.info",
                "player", name,
                "wallet", currency.format(core.economy().balance(owner, currency.id()), locale),
                "bank", currency.format(bank.balance(owner), locale),
                "term", currency.format(bank.termBalance(owner), locale),
                "rate", String.valueOf(bank.rateFor(bank.balance(owner))),
                "debt", loan == null ? "-" : currency.format(loan.outstanding(), locale),
                "instalment", loan == null ? "-" : currency.format(loan.instalment(), locale),
                "due", loan == null ? "-" : TimeUtil.compact(
                        Duration.ofMillis(Math.max(0L, loan.nextDue() - System.currentTimeMillis()))));
    }

    private void admin(CommandCtx ctx) {
        ctx.require("shadoweconomy.bank.admin");
        BankService bank = core.bank();
        // Admin syntax is argument 1 for the action, argument 2 for the player name and argument 3
        // for the amount.
        switch (ctx.lower(1, "")) {
            case "forgive" -> {
                Account account = core.accounts().findByName(ctx.str(2));
                if (account == null) throw ctx.fail("command.unknown-player", "name", ctx.str(2));
                BankService.Result result = bank.forgive(account.owner());
                // A failed forgive is reported as the player having no loan, whatever the reason
                // for the failure.
                ctx.msg(result.ok() ? "bank.forgiven" : "bank.no-loan", "player", account.name());
            }
            case "deposit" -> {
                // Credits the player's bank account directly rather than their wallet.
                Account account = core.accounts().findByName(ctx.str(2));
                if (account == null) throw ctx.fail("command.unknown-player", "name", ctx.str(2));
                Currency currency = bank.currency();
                // No fallback figure is passed for the admin amount.
                BigDecimal amount = ctx.amount(3, null);
                // The credit targets the bank-side account id from BankService.accountOf, tagged
                // ADMIN_GIVE with a note naming the sender.
                TxResult result = core.economy().deposit(BankService.accountOf(account.owner()), currency.id(),
                        amount, TxType.ADMIN_GIVE, "bank:admin-deposit by " + ctx.sender().getName());
                if (!result.ok()) {
                    // A LIMIT status gets its own message; every other failure is reported as an
                    // invalid number, echoing the raw argument 3.
                    ctx.msg(result.status() == TxResult.Status.LIMIT
                            ? "eco.limit" : "common.invalid-number", "player", account.name(), "value", ctx.str(3));
                    return;
                }
                ctx.msg("bank.admin-deposited", "amount",
                        currency.format(amount, core.messages().locale(ctx.sender())), "player", account.name());
            }
            // The run happens off the main thread and the confirmation is posted back through the
            // global scheduler once payInterest returns.
            case "interest" -> core.scheduler().async(() -> {
                bank.payInterest(true);
                core.scheduler().global(() -> ctx.msg("bank.interest-run"));
            });
            case "collect" -> core.scheduler().async(() -> {
                // Instalments are collected before terms are matured, and both finish before the
                // confirmation is sent.
                bank.collectInstalments();
                bank.matureTerms();
                core.scheduler().global(() -> ctx.msg("bank.collect-run"));
            });
            default -> ctx.msg("bank.admin-usage");
        }
    }

    /**
     * Maps each failed outcome to a message key, with unmapped outcomes falling back to a generic
     * failure; result.amount() fills missing, min and limit alike, so whichever placeholder the
     * chosen message uses shows that figure.
     */
    private void report(CommandCtx ctx, BankService.Result result, Currency currency, Locale locale, String okKey) {
        if (result.ok()) {
            ctx.msg(okKey, "amount", currency.format(result.amount(), locale));
            return;
        }
        String key = switch (result.outcome()) {
            case NOT_ENOUGH_MONEY -> "bank.not-enough";
            case TOO_SMALL -> "bank.too-small";
            case LIMIT -> "bank.over-limit";
            case HAS_LOAN -> "bank.already-borrowing";
            case NO_LOAN -> "bank.no-loan";
            case LOCKED -> "bank.term-already";
            case NO_TERM -> "bank.no-term";
            case BLOCKED -> "bank.blocked";
            case DISABLED -> "bank.disabled";
            default -> "common.operation-failed";
        };
        ctx.msg(key,
                "missing", currency.format(result.amount(), locale),
                "min", currency.format(result.amount(), locale),
                "limit", currency.format(result.amount(), locale));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Index 0 lists the subcommands; index 1 gives admin actions, player names for info, or
        // sample amounts for the rest; index 2 gives names only under admin.
        if (index == 0) return List.of("deposit", "withdraw", "term", "break", "loan", "repay", "info", "admin");
        String sub = ctx.lower(0, "");
        if (index == 1) {
            if (sub.equals("admin")) return List.of("deposit", "forgive", "interest", "collect");
            if (sub.equals("info")) return core.accounts().nameSuggestions();
            return List.of("100", "1000", "10000", "all");
        }
        if (index == 2 && sub.equals("admin")) return core.accounts().nameSuggestions();
        return List.of();
    }
}
