/*
 * Draws a four-row bank inventory for one viewer: a deposit/withdraw chest, an optional
 * term-deposit slot, an optional loan slot, a net-worth summary and a close or back button.
 * Balances are read fresh on every build, while the loan, term maturity and default state are
 * cached in fields that loadDetails fills from an async query before rebuilding on the viewer's
 * entity scheduler. Each click gathers an amount through ask, calls BankService, reports the
 * Result to the viewer and reopens the menu; actions that can change the loan or term also call
 * loadDetails so the cache follows.
 */
package net.lorletix.economy.bank.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.bank.Loan;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The bank menu: deposit, term-deposit and loan controls, a summary and a close/back button.
 * Amounts are entered through the amount prompt.
 */
public final class BankMenu extends Menu {

    /**
     * Active loan from loanOf, or null; drawLoan renders from this cached value rather than
     * querying.
     */
    private Loan loan;
    /**
     * Term maturity time in milliseconds; 0 until the first load, which drawTerm shows as no time
     * left.
     */
    private long maturity;
    /**
     * Default flag from bank.defaulted; when set and no active loan exists, the loan slot offers
     * only repayment.
     */
    private boolean blocked;
    /**
     * Repayable loan fetched only when there is no active loan and the owner is blocked; otherwise
     * null.
     */
    private Loan defaulted;
    /**
     * Stays false until the first load completes, so drawLoan can tell "not loaded yet" apart from
     * "no loan".
     */
    private boolean loaded;

    public BankMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
    }

    @Override
    public void open() {
        // The menu is shown at once with the empty cache, and loadDetails refreshes it once the
        // data arrives.
        super.open();
        loadDetails();
    }

    /** Reads the loan, term and default state asynchronously, then refreshes on the viewer's thread. */
    private void loadDetails() {
        String owner = viewer.getUniqueId().toString();
        BankService bank = core.bank();
        // All four bank reads happen on the async task; the results travel into the entity task as
        // effectively final locals.
        core.scheduler().async(() -> {
            Loan freshLoan = bank.loanOf(owner);
            long freshMaturity = bank.termMaturity(owner);
            boolean freshBlocked = bank.defaulted(owner);
            // The extra lookup runs only for a blocked owner with no active loan, which is the
            // only case where the menu uses it.
            Loan freshDefaulted = freshLoan == null && freshBlocked ? bank.repayableLoanOf(owner) : null;
            // All five fields are assigned together in one entity-scheduled task, immediately
            // followed by refresh, so the rebuild reads a consistent set.
            core.scheduler().entity(viewer, () -> {
                loan = freshLoan;
                maturity = freshMaturity;
                blocked = freshBlocked;
                defaulted = freshDefaulted;
                loaded = true;
                refresh();
            });
        });
    }

    @Override
    protected Component title() {
        return text("bank.menu-title");
    }

    @Override
    protected int rows() {
        // With four rows the bottom-centre back button lands in slot (4 − 1) × 9 + 4 = 31; the
        // controls sit at 11, 13 and 15 and the summary at 22.
        return 4;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);

        BankService bank = core.bank();
        Currency currency = bank.currency();
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();

        // These balances are read on every build; the summary's net adds all three and subtracts
        // only the cached active loan's outstanding, e.g. 100 + 500 + 200 − 300 = 500, so a
        // defaulted debt is not deducted.
        BigDecimal wallet = core.economy().balance(owner, currency.id());
        BigDecimal saved = bank.balance(owner);
        BigDecimal locked = bank.termBalance(owner);

        drawDeposit(bank, currency, locale, wallet, saved);
        // The term and loan slots are drawn only when the bank enables them; otherwise those slots
        // hold whatever frame placed there.
        if (bank.termsEnabled()) drawTerm(bank, currency, locale, saved, locked);
        if (bank.loansEnabled()) drawLoan(bank, currency, locale, loan);

        // ---- summary (centre) ----------------------------------------------------------------
        BigDecimal debt = loan == null ? BigDecimal.ZERO : loan.outstanding();
        set(22, ItemBuilder.of(Material.PAPER)
                        .name(text("bank.summary-title"))
                        .lore(lore("bank.summary-lore",
                                "wallet", currency.format(wallet, locale),
                                "bank", currency.format(saved, locale),
                                "term", currency.format(locked, locale),
                                "debt", currency.format(debt, locale),
                                "net", currency.format(wallet.add(saved).add(locked).subtract(debt), locale)))
                        .hideAll()
                        .build());

        // ---- back ----------------------------------------------------------------------------
        set((rows() - 1) * 9 + 4,
                ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                        .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(),
                event -> { click(); back(); });
    }

    // ---- deposit --------------------------------------------------------------------------

    private void drawDeposit(BankService bank, Currency currency, Locale locale,
                             BigDecimal wallet, BigDecimal saved) {
        double rate = bank.rateFor(saved);
        // Next interest is saved × rate / 100 at scale 8, then rounded by the currency; for
        // example 1500 saved at 2.0 gives 30.
        BigDecimal next = currency.round(
                saved.multiply(BigDecimal.valueOf(rate)).divide(BigDecimal.valueOf(100), 8,
                        RoundingMode.HALF_UP));

        set(11, ItemBuilder.of(Material.CHEST)
                        .name(text("bank.deposit-title"))
                        .lore(lore("bank.deposit-lore",
                                "balance", currency.format(saved, locale),
                                "wallet", currency.format(wallet, locale),
                                "rate", String.valueOf(rate),
                                "next", currency.format(next, locale),
                                "every", TimeUtil.compact(Duration.ofMillis(bank.interestInterval()))))
                        .hideAll()
                        .build(),
                event -> {
                    click();
                    // A right click withdraws, with the prompt built around the bank balance; any
                    // other click deposits against the wallet balance.
                    if (event.isRightClick()) {
                        ask("bank.ask-withdraw", saved, amount -> {
                            BankService.Result result = bank.withdraw(viewer, amount);
                            report(result, currency, locale, "bank.withdrawn");
                        });
                        return;
                    }
                    ask("bank.ask-deposit", wallet, amount -> {
                        BankService.Result result = bank.deposit(viewer, amount);
                        report(result, currency, locale, "bank.deposited");
                    });
                });
    }

    // ---- term -----------------------------------------------------------------------------

    private void drawTerm(BankService bank, Currency currency, Locale locale,
                          BigDecimal saved, BigDecimal locked) {
        // A term counts as open whenever anything is locked; the time left is clamped at zero once
        // maturity passes or before it has loaded.
        boolean open = locked.signum() > 0;
        long left = Math.max(0L, maturity - System.currentTimeMillis());

        // The gain shown is locked × termPercent / 100, rounded; for example 2000 locked at 5
        // gives 100.
        List<Component> lore = new ArrayList<>(lore(open ? "bank.term-open-lore" : "bank.term-closed-lore",
                "amount", currency.format(locked, locale),
                "rate", String.valueOf(bank.termPercent()),
                "gain", currency.format(currency.round(locked.multiply(BigDecimal.valueOf(bank.termPercent()))
                        .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP)), locale),
                "time", TimeUtil.compact(Duration.ofMillis(left)),
                "duration", TimeUtil.compact(Duration.ofMillis(bank.termDuration())),
                "minimum", currency.format(bank.termMinimum(), locale),
                "penalty", String.valueOf(bank.termPenaltyPercent())));

        set(13, ItemBuilder.of(open ? Material.SEA_LANTERN : Material.GLOWSTONE)
                        .name(text(open ? "bank.term-open-title" : "bank.term-closed-title"))
                        .lore(lore)
                        .glow(open)
                        .hideAll()
                        .build(),
                event -> {
                    click();
                    // Clicking an open term leads to the break confirmation instead of a new term
                    // prompt.
                    if (open) {
                        breakTerm(bank, currency, locale, locked);
                        return;
                    }
                    ask("bank.ask-term", saved, amount -> {
                        BankService.Result result = bank.openTerm(viewer, amount);
                        report(result, currency, locale, "bank.term-opened");
                        // loadDetails follows so the cached maturity reflects the newly opened
                        // term.
                        loadDetails();
                    });
                });
    }

    private void breakTerm(BankService bank, Currency currency, Locale locale, BigDecimal locked) {
        // The penalty preview uses the same formula as the gain; for example 2000 at 10 gives 200,
        // and "back" shows 1800. The actual payout comes from bank.breakTerm.
        BigDecimal penalty = currency.round(locked.multiply(BigDecimal.valueOf(bank.termPenaltyPercent()))
                .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
        // Confirming breaks the term, reloads the cache and reopens this menu; cancelling only
        // reopens it.
        openLater(new ConfirmMenu(core, viewer, text("bank.term-break-confirm"),
                lore("bank.term-break-lore",
                        "amount", currency.format(locked, locale),
                        "penalty", currency.format(penalty, locale),
                        "back", currency.format(locked.subtract(penalty), locale)),
                () -> {
                    BankService.Result result = bank.breakTerm(viewer);
                    report(result, currency, locale, "bank.term-broken");
                    loadDetails();
                    openLater(this);
                },
                () -> openLater(this)));
    }

    // ---- loan -----------------------------------------------------------------------------

    private void drawLoan(BankService bank, Currency currency, Locale locale, Loan loan) {
        // Without an active loan the slot shows loading, blocked or "borrow"; with one, a gold
        // block shows the balance, due time clamped at zero, missed count and a progress bar, and
        // it glows once any instalment is missed.
        if (loan == null) {
            // Until the details have loaded, the loan and default state are unknown.
            if (!loaded) {
                set(15, ItemBuilder.of(Material.CLOCK).name(text("common.loading")).hideAll().build());
                // The placeholder has no click handler, so nothing can be borrowed or repaid
                // before the state is known.
                return;
            }

            // The credit limit is queried synchronously during the build, unlike the cached loan
            // state.
            BigDecimal limit = bank.creditLimit(viewer);
            set(15, ItemBuilder.of(blocked ? Material.BARRIER : Material.GOLD_INGOT)
                            .name(text(blocked ? "bank.loan-blocked-title" : "bank.loan-none-title"))
                            .lore(lore(blocked ? "bank.loan-blocked-lore" : "bank.loan-none-lore",
                                    "outstanding", currency.format(defaulted == null ? BigDecimal.ZERO : defaulted.outstanding(), locale),
                                    "limit", currency.format(limit, locale),
                                    "rate", String.valueOf(bank.loanRatePercent()),
                                    "instalments", String.valueOf(bank.loanInstalments()),
                                    "every", TimeUtil.compact(Duration.ofMillis(bank.loanInterval()))))
                            .hideAll()
                            .build(),
                    event -> {
                        click();
                        if (blocked) {
                            // While blocked, only repaying the defaulted debt is offered.
                            if (defaulted == null) {
                                error();
                                return;
                            }
                            ask("bank.ask-repay", defaulted.outstanding(), amount -> {
                                BankService.Result result = bank.repay(viewer, amount);
                                report(result, currency, locale, "bank.repaid");
                                loadDetails();
                            });
                            return;
                        }
                        // The borrow prompt offers the credit limit as the available amount.
                        ask("bank.ask-loan", limit, amount -> {
                            BankService.Result result = bank.borrow(viewer, amount);
                            report(result, currency, locale, "bank.loan-taken");
                            loadDetails();
                        });
                    });
            return;
        }

        set(15, ItemBuilder.of(Material.GOLD_BLOCK)
                        .name(text("bank.loan-open-title"))
                        .lore(lore("bank.loan-open-lore",
                                "outstanding", currency.format(loan.outstanding(), locale),
                                "principal", currency.format(loan.principal(), locale),
                                "instalment", currency.format(loan.instalment(), locale),
                                "due", TimeUtil.compact(Duration.ofMillis(
                                        Math.max(0L, loan.nextDue() - System.currentTimeMillis()))),
                                "missed", String.valueOf(loan.missed()),
                                "bar", bar(loan.progress())))
                        .glow(loan.missed() > 0)
                        .hideAll()
                        .build(),
                event -> {
                    click();
                    // Repayment is offered up to the full outstanding amount, and the cache is
                    // reloaded after the attempt.
                    ask("bank.ask-repay", loan.outstanding(), amount -> {
                        BankService.Result result = bank.repay(viewer, amount);
                        report(result, currency, locale, "bank.repaid");
                        loadDetails();
                    });
                });
    }

    /** A ten-segment repayment bar. */
    private String bar(double progress) {
        // Progress is clamped to 0..1, scaled to ten and rounded; for example 0.75 gives
        // round(7.5) = 8 filled and 2 grey, and 0.34 gives 3 filled.
        int filled = (int) Math.round(Math.max(0D, Math.min(1D, progress)) * 10D);
        // The colour tags switch from green for the repaid part to dark grey for the remainder.
        return "<green>" + "|".repeat(filled) + "<dark_gray>" + "|".repeat(10 - filled);
    }

    // ---- shared plumbing ------------------------------------------------------------------

    /** Raises the amount prompt for {@code key} and applies the result, reopening this menu either way. */
    private void ask(String key, BigDecimal available, Consumer<BigDecimal> action) {
        // The prompt is rendered as plain text with the available amount formatted in the viewer's
        // locale, and the same amount is handed to requestAmount.
        Currency currency = core.bank().currency();
        String question = core.messages().plain(text(key,
                "available", currency.format(available, core.messages().locale(viewer))));
        core.input().requestAmount(viewer, question, available, amount -> {
            // The action runs before the menu reopens, so its report message is sent first.
            action.accept(amount);
            openLater(this);
        }, () -> openLater(this));
    }

    /**
     * Uses the same outcome-to-key mapping as the command, plus success() or error() feedback;
     * result.amount() fills missing, min and limit alike.
     */
    private void report(BankService.Result result, Currency currency, Locale locale, String okKey) {
        if (result.ok()) {
            success();
            core.messages().send(viewer, okKey, "amount", currency.format(result.amount(), locale));
            return;
        }
        error();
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
        core.messages().send(viewer, key,
                "missing", currency.format(result.amount(), locale),
                "min", currency.format(result.amount(), locale),
                "limit", currency.format(result.amount(), locale));
    }
}
