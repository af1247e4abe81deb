/*
 * Runs a per-player bank on top of the core economy: deposits and withdrawals move money between a
 * player's own balance and a synthetic bank account, and a timer started by startTasks calls
 * payInterest, matureTerms and collectInstalments in that order. Settings live in fields that
 * reload fills from bank.yml, and the field initialisers stay in force when that file is absent.
 * Fixed-term deposits and loans keep their bookkeeping in database rows whose state column is
 * flipped with guarded UPDATEs, so a caller moves money for a row only when its own update matched
 * that row. Each public operation reports a Result pairing an Outcome with an amount whose meaning
 * depends on the outcome.
 */
package net.lorletix.economy.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The banking module: deposits with tiered interest, fixed-term deposits and
 * a credit system with repayment in instalments.
 *
 *  - Deposits sit in a synthetic bank account per player.
 *  - Fixed-term deposits hold their capital in a separate term account; a
 *    single transfer opens the deal, and breaking it early costs a penalty.
 *  - Loan instalments are taken from the borrower's balance, or from their
 *    bank account when the balance falls short.
 */
public final class BankService {

    /**
     * Gives access to the configs, currencies, economy, accounts, database, scheduler, messages
     * and logger this service works through.
     */
    private final EconomyCore core;

    /**
     * The amount in a Result depends on the outcome: TOO_SMALL carries the minimum that applies,
     * NOT_ENOUGH_MONEY what the transfer reported missing, LIMIT the credit limit and LOCKED the
     * term balance already held.
     */
    public enum Outcome {
        OK,
        DISABLED,
        NOT_ENOUGH_MONEY,
        TOO_SMALL,
        LIMIT,
        NO_LOAN,
        HAS_LOAN,
        LOCKED,
        BLOCKED,
        NO_TERM,
        ERROR
    }

    /**
     * On OK the amount is the money moved, except that borrow reports the total owed and breakTerm
     * the refund after the penalty; most failures carry zero.
     */
    public record Result(Outcome outcome, BigDecimal amount) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    public BankService(EconomyCore core) {
        this.core = core;
    }

    // ---- configuration ----

    /** Interest tier: applies to balances up to {@code upTo}; a non-positive bound matches any balance. */
    private record Tier(BigDecimal upTo, double percent) {}

    /**
     * rateFor checks these in list order and returns at the first match, so bounds should rise and
     * a catch-all with a non-positive bound belongs last; reload rebuilds the list each time.
     */
    private final java.util.List<Tier> tiers = new java.util.ArrayList<>();
    private boolean enabled = true;
    private String currencyId = "coins";
    private BigDecimal minDeposit = BigDecimal.ONE;
    private long interestInterval = 86_400_000L;
    private boolean interestOnlyOnline = false;

    private boolean termsEnabled = true;
    /**
     * Added to the opening time to give a deal's matures_at.
     */
    private long termDuration = 604_800_000L;
    /**
     * Written into each deal's row when it opens, so a later reload does not change the rate of
     * deals already open.
     */
    private double termPercent = 5.0;
    /**
     * Applied to the whole term balance when a deal is broken early, and capped so the penalty
     * never exceeds the capital.
     */
    private double termPenaltyPercent = 25.0;
    private BigDecimal termMinimum = BigDecimal.valueOf(1000);

    private boolean loansEnabled = true;
    /**
     * A flat surcharge on the principal rather than a periodic rate: borrowing 1000 at 15 makes
     * 1150 owed.
     */
    private double loanRatePercent = 15.0;
    /**
     * Share of the player's total wealth added to loanBaseLimit in creditLimit.
     */
    private double loanLimitFactor = 0.5;
    private BigDecimal loanBaseLimit = BigDecimal.valueOf(5000);
    private BigDecimal loanMaximum = BigDecimal.valueOf(1_000_000);
    private int loanInstalments = 7;
    private long loanInterval = 86_400_000L;
    /**
     * Number of missed instalments at which an active loan turns DEFAULTED.
     */
    private int loanMaxMissed = 3;
    /**
     * Percent of the outstanding debt added each time an instalment is missed.
     */
    private double lateFeePercent = 5.0;

    /**
     * Reloads the settings, then logs the tier count and how many loans are ACTIVE; the empty
     * check only guards the log line.
     */
    public void load() {
        reload();
        Database db = core.database();
        java.util.List<Integer> open = db.query(
            "SELECT COUNT(*) FROM " + db.tLoans + " WHERE state = 'ACTIVE'", rs -> rs.getInt(1));
        core.logger().info("Bank: interest in " + tiers.size() + " tiers, "
            + (open.isEmpty() ? 0 : open.get(0)) + " loans running.");
    }

    /**
     * Replaces the settings from bank.yml; without that file it returns before touching anything,
     * so every field keeps its current value.
     */
    public void reload() {
        ConfigFile cfg = core.configs().get("bank.yml");
        if (cfg == null) return;
        enabled = cfg.getBool("bank.enabled", true);
        // Falls back to the core's default currency, not to the initial value of the field.
        currencyId = cfg.getString("bank.currency", core.currencies().defaultId());
        minDeposit = cfg.getDecimal("bank.min-deposit", BigDecimal.ONE);
        interestInterval = cfg.getMillis("bank.interest.interval", 86_400_000L);
        interestOnlyOnline = cfg.getBool("bank.interest.only-online", false);

        // Cleared first so a reload does not append to the previous tiers.
        tiers.clear();
        ConfigurationSection tiersSection = cfg.section("bank.interest.tiers");
        if (tiersSection != null) {
            // Keys are taken in the order getKeys returns them, and that order becomes the
            // matching order of rateFor; a tier without up-to gets bound zero and therefore
            // matches any balance.
            for (String key : tiersSection.getKeys(false)) {
                String base = "bank.interest.tiers." + key;
                tiers.add(new Tier(
                    cfg.getDecimal(base + ".up-to", BigDecimal.ZERO),
                    cfg.getDouble(base + ".percent", 0)));
            }
        }
        if (tiers.isEmpty()) {
            // Default tiers when none are configured.
            tiers.add(new Tier(BigDecimal.valueOf(100_000), 0.2));
            tiers.add(new Tier(BigDecimal.valueOf(1_000_000), 0.1));
            // The zero bound makes this the catch-all: 50,000 gets 0.2 percent, 500,000 gets 0.1,
            // and 2,000,000 passes both bounds and gets 0.02.
            tiers.add(new Tier(BigDecimal.ZERO, 0.02));
        }

        termsEnabled = cfg.getBool("bank.term.enabled", true);
        termDuration = cfg.getMillis("bank.term.duration", 604_800_000L);
        termPercent = cfg.getDouble("bank.term.percent", 5.0);
        termPenaltyPercent = cfg.getDouble("bank.term.break-penalty-percent", 25.0);
        termMinimum = cfg.getDecimal("bank.term.minimum", BigDecimal.valueOf(1000));

        loansEnabled = cfg.getBool("bank.loans.enabled", true);
        loanRatePercent = cfg.getDouble("bank.loans.interest-percent", 15.0);
        loanLimitFactor = cfg.getDouble("bank.loans.limit-factor", 0.5);
        loanBaseLimit = cfg.getDecimal("bank.loans.base-limit", BigDecimal.valueOf(5000));
        loanMaximum = cfg.getDecimal("bank.loans.maximum", BigDecimal.valueOf(1_000_000));
        loanInstalments = cfg.getInt("bank.loans.instalments", 7, 1, 60);
        loanInterval = cfg.getMillis("bank.loans.instalment-interval", 86_400_000L);
        loanMaxMissed = cfg.getInt("bank.loans.max-missed", 3, 1, 20);
        lateFeePercent = cfg.getDouble("bank.loans.late-fee-percent", 5.0);
    }

    public void startTasks() {
        // Returns without scheduling unless core.sync().primary() is true, so the bank tick runs
        // only on an instance marked primary.
        if (!core.sync().primary()) return;
        // Ticks at a quarter of the shorter interval, but never more often than once a minute.
        long quarter = Math.max(60_000L, Math.min(interestInterval, loanInterval) / 4);
        // Each step runs its own due check (stored stamp, matures_at, next_due), so ticking more
        // often than an interval costs queries but pays nothing twice.
        core.scheduler().asyncTimer(() -> {
            try {
                payInterest();
                matureTerms();
                collectInstalments();
            } catch (Exception ex) {
                // The exception is caught inside the task, so the remaining steps of this tick are
                // skipped but later ticks still run.
                core.errors().report(ex, "bank tick");
            }
        }, quarter, quarter);
    }

    public void shutdown() {
    }

    // ---- accounts and deposits ----

    public boolean enabled() {
        return enabled;
    }

    public Currency currency() {
        return core.currencies().get(currencyId);
    }

    /**
     * Id of the account holding a player's bank deposits; deposits, withdrawals, interest, term
     * refunds and the instalment fallback all address it.
     */
    public static String accountOf(String owner) {
        return Ids.synthetic("bank", owner);
    }

    /**
     * Id of the account holding capital locked in fixed-term deposits; openTerm fills it, while
     * breakTerm and matureTerms empty it back into the bank account.
     */
    public static String termAccountOf(String owner) {
        return Ids.synthetic("bankterm", owner);
    }

    public BigDecimal balance(String owner) {
        // Reads in the currently configured bank currency.
        return core.economy().balance(accountOf(owner), currency().id());
    }

    public BigDecimal termBalance(String owner) {
        return core.economy().balance(termAccountOf(owner), currency().id());
    }

    /** Moves money from the player's balance into their bank account. */
    public Result deposit(Player player, BigDecimal amount) {
        if (!enabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO);
        Currency currency = currency();
        // Rounded first so that the minimum check and the transfer both see the same amount.
        BigDecimal money = currency.round(amount);
        if (money.compareTo(minDeposit) < 0) return new Result(Outcome.TOO_SMALL, minDeposit);
        String owner = player.getUniqueId().toString();
        TxResult tx = core.economy().transfer(owner, accountOf(owner), currency.id(),
            money, BigDecimal.ZERO, TxType.BANK_DEPOSIT, "bank:deposit");
        // The transfer draws on the player's own balance; on failure the result carries what it
        // reported missing.
        if (!tx.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, tx.missing());
        return new Result(Outcome.OK, money);
    }

    public Result withdraw(Player player, BigDecimal amount) {
        if (!enabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO);
        Currency currency = currency();
        BigDecimal money = currency.round(amount);
        // Unlike deposit there is no configured minimum: any positive rounded amount is accepted,
        // and one that rounds to zero gives TOO_SMALL.
        if (money.signum() <= 0) return new Result(Outcome.TOO_SMALL, BigDecimal.ONE);
        String owner = player.getUniqueId().toString();
        TxResult tx = core.economy().transfer(accountOf(owner), owner, currency.id(),
            money, BigDecimal.ZERO, TxType.BANK_WITHDRAW, "bank:withdraw");
        if (!tx.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, tx.missing());
        return new Result(Outcome.OK, money);
    }

    // ---- tiered interest ----

    public double rateFor(BigDecimal balance) {
        for (Tier tier : tiers) {
            if (tier.upTo().signum() <= 0) return tier.percent();
            if (balance.compareTo(tier.upTo()) <= 0) return tier.percent();
        }
        // Reached only when every bound is positive and below the balance, or when the list is
        // empty.
        return tiers.isEmpty() ? 0 : tiers.get(tiers.size() - 1).percent();
    }

    /** Entry point used by the scheduled task. */
    public void payInterest() {
        payInterest(false);
    }

    /** Pays interest once the interval since the last payment has passed, or at once when forced. */
    public void payInterest(boolean force) {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        Currency currency = currency();
        Database db = core.database();
        // The time of the last payment is kept in the meta table under bank_interest, so the
        // interval survives restarts; a value that does not parse counts as 0.
        java.util.List<Long> stored = db.query("SELECT v FROM " + db.tMeta + " WHERE k = 'bank_interest'",
            rs -> {
                try { return Long.parseLong(rs.getString(1)); } catch (NumberFormatException e) { return 0L; }
            });
        long last = stored.isEmpty() ? 0L : stored.get(0);
        // When not forced, returns while less than one interval has passed; a stored 0 skips this
        // check and falls through to the first-boot case below.
        if (!force && last > 0 && now - last < interestInterval) return;
        // Stamped before paying, so an exception partway through the loop does not trigger a
        // repeat until the next interval, and a tick that reads the new stamp returns early.
        stamp(db, "bank_interest", now);
        if (last == 0 && !force) return; // first boot: the clock starts, nobody is owed anything yet
        int paid = 0;

        // Iterates a copy of the account list so that changes to the list during payment do not
        // disturb the loop.
        for (Account account : new java.util.ArrayList<>(core.accounts().all())) {
            if (account.name() == null) continue;
            String owner = account.owner();
            // Owners for which Ids.parse gives null are treated as offline and skipped here.
            if (interestOnlyOnline && !isOnline(owner)) continue;
            String bank = accountOf(owner);
            BigDecimal balance = core.economy().balance(bank, currency.id());
            if (balance.signum() <= 0) continue;
            double rate = rateFor(balance);
            if (rate <= 0) continue;
            // Simple interest on the bank balance at its tier's percent, once per interval: 50,000
            // at 0.2 gives 50,000 × 0.2 / 100 = 100. The division keeps 8 places before the
            // currency rounds, so a tiny balance can round to zero and be skipped.
            BigDecimal interest = currency.round(balance
                .multiply(BigDecimal.valueOf(rate))
                .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
            if (interest.signum() <= 0) continue;
            // Paid into the bank account itself, so the next interval's interest is computed on
            // the larger balance.
            core.economy().deposit(bank, currency.id(), interest, TxType.INTEREST, "bank:interest");
            core.tell(owner, "bank.interest-paid",
                "amount", currency.format(interest, Locale.getDefault()), "rate", String.valueOf(rate));
            paid++;
        }
        if (paid > 0) core.logger().info("Bank: interest paid to " + paid + " accounts.");
    }

    private boolean isOnline(String owner) {
        // Online means Bukkit finds a player with that UUID on this server right now.
        UUID uuid = Ids.parse(owner);
        return uuid != null && Bukkit.getPlayer(uuid) != null;
    }

    private void stamp(Database db, String key, long value) {
        // Inserts the key or overwrites its value, storing the number as text that payInterest
        // parses back with Long.parseLong.
        db.update("INSERT INTO " + db.tMeta + " (k, v) VALUES (?, ?) "
            + "ON DUPLICATE KEY UPDATE v = VALUES(v)", key, String.valueOf(value));
    }

    // ---- fixed-term deposits ----

    public boolean termsEnabled() {
        return termsEnabled;
    }

    public long termDuration() {
        return termDuration;
    }

    public double termPercent() {
        return termPercent;
    }

    public BigDecimal termMinimum() {
        return termMinimum;
    }

    public double termPenaltyPercent() {
        return termPenaltyPercent;
    }

    /**
     * The capital comes from the player's bank account, not their wallet, so it has to be
     * deposited first.
     */
    public Result openTerm(Player player, BigDecimal amount) {
        if (!enabled || !termsEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO);
        Currency currency = currency();
        BigDecimal money = currency.round(amount);
        if (money.compareTo(termMinimum) < 0) return new Result(Outcome.TOO_SMALL, termMinimum);
        String owner = player.getUniqueId().toString();
        // A single term balance at a time: any positive balance in the term account returns LOCKED
        // with that balance.
        if (termBalance(owner).signum() > 0) return new Result(Outcome.LOCKED, termBalance(owner));
        // The money moves before the row is written; the row records the rate and maturity in
        // force at this moment.
        TxResult tx = core.economy().transfer(accountOf(owner), termAccountOf(owner), currency.id(),
            money, BigDecimal.ZERO, TxType.BANK_TERM, "bank:term");
        if (!tx.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, tx.missing());
        long now = System.currentTimeMillis();
        Database db = core.database();
        // The stored rate fixes this deal's interest; a later reload of termPercent leaves it
        // unchanged.
        db.update("INSERT INTO " + db.tTerms + " (owner, currency, amount, rate, opened_at, matures_at, state)"
            + " VALUES (?, ?, ?, ?, ?, ?, 'OPEN')",
            owner, currency.id(), money, termPercent, now, now + termDuration);
        return new Result(Outcome.OK, money);
    }

    /** When the next fixed-term deposit of this player matures, or 0 with none open. */
    public long termMaturity(String owner) {
        Database db = core.database();
        java.util.List<Long> rows = db.query("SELECT matures_at FROM " + db.tTerms
            + " WHERE owner = ? AND state = 'OPEN' ORDER BY matures_at ASC", rs -> rs.getLong(1), owner);
        return rows.isEmpty() ? 0L : rows.get(0);
    }

    /** Breaks every open term of the player: capital minus penalty returns, the penalty is withdrawn. */
    public Result breakTerm(Player player) {
        if (!enabled || !termsEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO);
        String owner = player.getUniqueId().toString();
        Currency currency = currency();
        // Quick exit on an empty term account before any row is touched.
        if (termBalance(owner).signum() <= 0) return new Result(Outcome.NO_TERM, BigDecimal.ZERO);
        Database db = core.database();
        // The deals are claimed one by one before moving any money: a
        // maturity running in parallel cannot pay a deal that is being
        // broken, and a deal that has already been paid out is skipped.
        java.util.List<Long> claimed = new java.util.ArrayList<>();
        for (long id : db.query("SELECT id FROM " + db.tTerms + " WHERE owner = ? AND state = 'OPEN'",
            rs -> rs.getLong(1), owner)) {
            // The state = 'OPEN' guard makes the count 1 only for the caller that flips the row; a
            // row already PAID or BROKEN counts 0 and is not claimed.
            if (db.update("UPDATE " + db.tTerms + " SET state = 'BROKEN' WHERE id = ? AND state = 'OPEN'", id) > 0) {
                claimed.add(id);
            }
        }
        if (claimed.isEmpty()) return new Result(Outcome.NO_TERM, BigDecimal.ZERO);
        // The capital is the whole term account balance read after claiming, not the sum of the
        // claimed rows' amounts.
        BigDecimal capital = termBalance(owner);
        // Example: capital 1000 at 25 percent gives a penalty of 250 and a refund of 750; the min
        // keeps the penalty at or below the capital when the percent is above 100, so the refund
        // never goes negative.
        BigDecimal penalty = currency.round(capital
            .multiply(BigDecimal.valueOf(termPenaltyPercent))
            .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP))
            .min(capital);
        BigDecimal refund = capital.subtract(penalty);
        // With the penalty equal to the capital the refund is zero and no transfer is attempted.
        if (refund.signum() > 0) {
            TxResult back = core.economy().transfer(termAccountOf(owner), accountOf(owner),
                currency.id(), refund, BigDecimal.ZERO, TxType.BANK_TERM, "bank:term-broken");
            if (!back.ok()) {
                // The refund failed: the claimed deals go back to OPEN.
                for (long id : claimed) {
                    db.update("UPDATE " + db.tTerms + " SET state = 'OPEN' WHERE id = ? AND state = 'BROKEN'", id);
                }
                return new Result(Outcome.ERROR, BigDecimal.ZERO);
            }
        }
        // The penalty is withdrawn from the term account rather than moved to another account,
        // which leaves the term account empty after the refund.
        if (penalty.signum() > 0) {
            core.economy().withdraw(termAccountOf(owner), currency.id(), penalty, TxType.TAX, "bank:term-penalty");
        }
        return new Result(Outcome.OK, refund);
    }

    /** Pays the maturities, called by the scheduled task. */
    public void matureTerms() {
        if (!enabled || !termsEnabled) return;
        Currency currency = currency();
        Database db = core.database();
        long now = System.currentTimeMillis();
        // Picks OPEN rows whose matures_at is at or before now; each is claimed by the guarded
        // update below before any money moves.
        java.util.List<Object[]> due = db.query("SELECT id, owner, amount, rate FROM " + db.tTerms
            + " WHERE state = 'OPEN' AND matures_at <= ?",
            rs -> new Object[]{rs.getLong(1), rs.getString(2), rs.getBigDecimal(3), rs.getDouble(4)}, now);
        for (Object[] row : due) {
            long id = (long) row[0];
            String owner = (String) row[1];
            BigDecimal capital = (BigDecimal) row[2];
            double rate = (double) row[3];
            // One UPDATE per deal: who pays the first one wins, nobody doubles up.
            if (db.update("UPDATE " + db.tTerms + " SET state = 'PAID' WHERE id = ? AND state = 'OPEN'", id) <= 0) continue;
            // Uses the row's own amount and rate: 1000 at 5 percent gives 50.
            BigDecimal interest = currency.round(capital
                .multiply(BigDecimal.valueOf(rate))
                .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
            // The capital comes back only if it is still in the locked account.
            TxResult back = core.economy().transfer(termAccountOf(owner), accountOf(owner),
                currency.id(), capital, BigDecimal.ZERO, TxType.BANK_TERM, "bank:term-matured");
            // By now the row is already PAID, so a deal whose capital transfer fails is not
            // retried; only a warning is logged.
            if (!back.ok()) {
                core.logger().warning("Bank: fixed-term deposit #" + id + " matured but its "
                    + capital.toPlainString() + " is no longer in the locked account: nothing paid.");
                continue;
            }
            // The interest is created by a deposit into the bank account after the capital is
            // back; the message shows capital plus interest, 1050 in the example above.
            if (interest.signum() > 0) {
                core.economy().deposit(accountOf(owner), currency.id(), interest, TxType.INTEREST, "bank:term-interest");
            }
            core.tell(owner, "bank.term-matured",
                "amount", currency.format(capital.add(interest), Locale.getDefault()),
                "interest", currency.format(interest, Locale.getDefault()));
        }
    }

    // ---- credit ----

    public boolean loansEnabled() {
        return loansEnabled;
    }

    public double loanRatePercent() {
        return loanRatePercent;
    }

    public int loanInstalments() {
        return loanInstalments;
    }

    public long loanInterval() {
        return loanInterval;
    }

    /** How much the bank lends: a share of everything the player has or owns, capped. */
    public BigDecimal creditLimit(Player player) {
        String owner = player.getUniqueId().toString();
        Currency currency = currency();
        BigDecimal wealth = core.economy().balance(owner, currency.id())
            .add(balance(owner)).add(termBalance(owner));
        if (core.finance() != null) wealth = wealth.add(core.finance().portfolioValue(owner));
        BigDecimal limit = loanBaseLimit.add(wealth.multiply(BigDecimal.valueOf(loanLimitFactor)));
        // shadoweconomy.bank.limit.<n> caps the limit at n.
        BigDecimal permitted = permissionCap(player);
        // A cap of zero means no such permission was found, so it is not applied.
        if (permitted.signum() > 0) limit = limit.min(permitted);
        return currency.round(limit.min(loanMaximum));
    }

    /**
     * Returns the largest numeric suffix among granted permissions that carry the limit prefix:
     * nodes ending in 2000 and 50000 give 50000. Denied nodes and non-numeric suffixes are
     * skipped, and zero means none was found.
     */
    private BigDecimal permissionCap(Player player) {
        BigDecimal best = BigDecimal.ZERO;
        for (org.bukkit.permissions.PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            String node = info.getPermission();
            if (!node.startsWith("shadoweconomy.bank.limit.")) continue;
            try {
                BigDecimal n = new BigDecimal(node.substring("shadoweconomy.bank.limit.".length()));
                if (n.compareTo(best) > 0) best = n;
            } catch (NumberFormatException ignored) {
                // a permission without a valid number is ignored
            }
        }
        return best;
    }

    /** Borrows one amount: it cannot be topped up without paying the loan in full first. */
    public Result borrow(Player player, BigDecimal amount) {
        if (!enabled || !loansEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO);
        String owner = player.getUniqueId().toString();
        Currency currency = currency();
        // An ACTIVE loan gives HAS_LOAN before a defaulted one is checked for BLOCKED.
        if (loanOf(owner) != null) return new Result(Outcome.HAS_LOAN, BigDecimal.ZERO);
        if (defaulted(owner)) return new Result(Outcome.BLOCKED, BigDecimal.ZERO);
        BigDecimal money = currency.round(amount);
        if (money.signum() <= 0) return new Result(Outcome.TOO_SMALL, BigDecimal.ONE);
        BigDecimal limit = creditLimit(player);
        if (money.compareTo(limit) > 0) return new Result(Outcome.LIMIT, limit);

        // Flat interest on the whole sum: 1000 at 15 percent becomes 1000 × 1.15 = 1150 owed; the
        // factor is computed in double before it becomes a BigDecimal, and the currency then
        // rounds the product.
        BigDecimal total = currency.round(money.multiply(BigDecimal.valueOf(1 + loanRatePercent / 100)));
        // The total is split into loanInstalments parts, rounded up at 4 places and then by the
        // currency: 1150 / 7 gives 164.2858 before the currency rounding.
        BigDecimal instalment = currency.round(total.divide(BigDecimal.valueOf(loanInstalments), 4, RoundingMode.UP));
        long now = System.currentTimeMillis();
        Database db = core.database();
        // The row is written before the payout, with principal and outstanding both set to the
        // total owed and the first instalment due one interval from now; a negative id is treated
        // as failure.
        long id = db.insert("INSERT INTO " + db.tLoans + " (owner, currency, principal, outstanding,"
            + " rate, instalment, taken_at, next_due, missed, state)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 'ACTIVE')",
            owner, currency.id(), total, total, loanRatePercent, instalment, now, now + loanInterval);
        if (id < 0) return new Result(Outcome.ERROR, BigDecimal.ZERO);

        // Pays out the capital; if that fails, the loan row is removed again.
        if (!core.economy().deposit(owner, currency.id(), money, TxType.LOAN, "bank:loan #" + id).ok()) {
            db.update("DELETE FROM " + db.tLoans + " WHERE id = ?", id);
            return new Result(Outcome.ERROR, BigDecimal.ZERO);
        }
        // OK carries the total owed, not the amount paid out.
        return new Result(Outcome.OK, total);
    }

    /** Repays part or all of the active or defaulted loan from the player's balance. */
    public Result repay(Player player, BigDecimal amount) {
        String owner = player.getUniqueId().toString();
        // Works on the active loan or else the oldest defaulted one, so defaulted debt can still
        // be paid off.
        Loan loan = repayableLoanOf(owner);
        if (loan == null) return new Result(Outcome.NO_LOAN, BigDecimal.ZERO);
        // Uses the loan's own currency, not the one currently configured.
        Currency currency = core.currencies().get(loan.currency());
        // Overpaying is capped: asking to pay 500 against 300 outstanding takes only 300.
        BigDecimal wanted = currency.round(amount).min(loan.outstanding());
        if (wanted.signum() <= 0) return new Result(Outcome.TOO_SMALL, BigDecimal.ONE);
        TxResult tx = core.economy().withdraw(owner, currency.id(), wanted, TxType.LOAN_REPAY,
            "bank:loan #" + loan.id());
        if (!tx.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, tx.missing());
        apply(loan, wanted);
        return new Result(Outcome.OK, wanted);
    }

    /**
     * Must run after the money has been taken. It lowers outstanding in memory and in the row,
     * then closes the row as PAID with outstanding 0 once the debt reaches zero or less; both
     * updates touch only ACTIVE or DEFAULTED rows, so a loan already PAID, for example by forgive,
     * is left as it is.
     */
    private void apply(Loan loan, BigDecimal amount) {
        loan.outstanding(loan.outstanding().subtract(amount));
        Database db = core.database();
        // The amount is subtracted in the row itself, so a change stored meanwhile is kept.
        db.update("UPDATE " + db.tLoans + " SET outstanding = outstanding - ? WHERE id = ?"
            + " AND state IN ('ACTIVE', 'DEFAULTED')", amount, loan.id());
        if (db.update("UPDATE " + db.tLoans + " SET outstanding = 0, state = 'PAID' WHERE id = ?"
            + " AND outstanding <= 0 AND state IN ('ACTIVE', 'DEFAULTED')", loan.id()) > 0) {
            // Only the closing update flips the in-memory state, and the message goes out once
            // because a PAID row no longer matches that update.
            loan.state(Loan.State.PAID);
            core.tell(loan.owner(), "bank.loan-cleared");
        }
    }

    /** Collects the instalments due, called by the scheduled task. */
    public void collectInstalments() {
        if (!enabled || !loansEnabled) return;
        long now = System.currentTimeMillis();
        Database db = core.database();
        // Only ACTIVE loans are collected; a DEFAULTED loan gets no further instalments or fees
        // here and waits for repay or forgive.
        for (Loan loan : loans("WHERE state = 'ACTIVE' AND next_due <= ?", now)) {
            Currency currency = core.currencies().get(loan.currency());
            // Capped at the debt left, so with 20 outstanding and an instalment of 164 only 20 is
            // taken.
            BigDecimal instalment = loan.instalment().min(loan.outstanding());
            // Taken from the borrower's balance, or from their bank account if the balance falls short.
            boolean collected = core.economy().withdraw(loan.owner(), currency.id(), instalment,
                TxType.LOAN_REPAY, "bank:instalment #" + loan.id()).ok();
            if (!collected) {
                collected = core.economy().withdraw(accountOf(loan.owner()), currency.id(), instalment,
                    TxType.LOAN_REPAY, "bank:instalment #" + loan.id()).ok();
            }
            // The next due time moves one interval on from now whether or not the payment
            // succeeded, so a missed instalment is not retried before then.
            loan.nextDue(now + loanInterval);
            if (collected) {
                apply(loan, instalment);
                // Written after apply, which changes only outstanding and state.
                db.update("UPDATE " + db.tLoans + " SET next_due = ? WHERE id = ?", loan.nextDue(), loan.id());
                core.tell(loan.owner(), "bank.instalment-paid",
                    "amount", currency.format(instalment, Locale.getDefault()),
                    "left", currency.format(loan.outstanding(), Locale.getDefault()));
                continue;
            }
            // Missed: a late fee is added to the outstanding debt.
            BigDecimal fee = currency.round(loan.outstanding()
                .multiply(BigDecimal.valueOf(lateFeePercent))
                .divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
            loan.missed(loan.missed() + 1);
            loan.outstanding(loan.outstanding().add(fee));
            // With the default of 3, the third miss marks the loan DEFAULTED, which ends
            // collection and makes defaulted() block new borrowing until the debt is paid or
            // forgiven.
            boolean defaulted = loan.missed() >= loanMaxMissed;
            if (defaulted) loan.state(Loan.State.DEFAULTED);
            // The fee is added inside the row, as in apply; the ACTIVE guard leaves the row
            // unchanged if its state has moved on since it was read.
            db.update("UPDATE " + db.tLoans + " SET outstanding = outstanding + ?, missed = ?, next_due = ?, state = ?"
                + " WHERE id = ? AND state = 'ACTIVE'",
                fee, loan.missed(), loan.nextDue(), loan.state().name(), loan.id());
            core.tell(loan.owner(), defaulted ? "bank.loan-defaulted" : "bank.instalment-missed",
                "amount", currency.format(instalment, Locale.getDefault()),
                "fee", currency.format(fee, Locale.getDefault()),
                "missed", String.valueOf(loan.missed()), "max", String.valueOf(loanMaxMissed));
        }
    }

    /**
     * Returns the first ACTIVE row or null; borrow refuses a new loan while this returns one.
     */
    public Loan loanOf(String owner) {
        java.util.List<Loan> rows = loans("WHERE owner = ? AND state = 'ACTIVE'", owner);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The loan the player still owes: the active one or, failing that, the
     * oldest defaulted one with debt left.
     */
    public Loan repayableLoanOf(String owner) {
        // The active loan is returned even when older defaulted ones still carry debt.
        Loan active = loanOf(owner);
        if (active != null) return active;
        java.util.List<Loan> rows = loans(
            "WHERE owner = ? AND state = 'DEFAULTED' AND outstanding > 0 ORDER BY taken_at ASC", owner);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whether the player has a defaulted loan with debt left, which blocks new borrowing. */
    public boolean defaulted(String owner) {
        Database db = core.database();
        java.util.List<Integer> rows = db.query("SELECT COUNT(*) FROM " + db.tLoans
            + " WHERE owner = ? AND state = 'DEFAULTED' AND outstanding > 0", rs -> rs.getInt(1), owner);
        return !rows.isEmpty() && rows.get(0) > 0;
    }

    /**
     * Writes off every active or defaulted loan of the borrower, which also
     * lifts the ban on taking a new one.
     */
    public Result forgive(String owner) {
        Database db = core.database();
        // A single bulk update with no money moved and no message to the borrower; NO_LOAN means
        // no row matched.
        int cleared = db.update("UPDATE " + db.tLoans
            + " SET outstanding = 0, state = 'PAID' WHERE owner = ? AND state IN ('ACTIVE', 'DEFAULTED')", owner);
        return new Result(cleared > 0 ? Outcome.OK : Outcome.NO_LOAN, BigDecimal.ZERO);
    }

    /**
     * Appends the clause as given after the table name and binds params in order, so callers pass
     * fixed clauses with placeholders. Column positions must match the Loan constructor's order,
     * and a state text outside Loan.State makes valueOf throw.
     */
    private java.util.List<Loan> loans(String where, Object... params) {
        Database db = core.database();
        return db.query("SELECT id, owner, currency, principal, outstanding, rate,"
            + " instalment, taken_at, next_due, missed, state"
            + " FROM " + db.tLoans + " " + where,
            rs -> new Loan(rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getBigDecimal(4), rs.getBigDecimal(5),
                rs.getDouble(6), rs.getBigDecimal(7),
                rs.getLong(8), rs.getLong(9), rs.getInt(10),
                Loan.State.valueOf(rs.getString(11))), params);
    }

    public BigDecimal minDeposit() {
        return minDeposit;
    }

    /** Milliseconds between interest payments. */
    public long interestInterval() {
        return interestInterval;
    }

    /** The player's balance plus their bank and fixed-term deposits. */
    public BigDecimal totalOf(OfflinePlayer player) {
        // Same sum as the wealth in creditLimit but without the portfolio value; an OfflinePlayer
        // is enough because only the UUID is read.
        String owner = player.getUniqueId().toString();
        return core.economy().balance(owner, currency().id())
            .add(balance(owner)).add(termBalance(owner));
    }

}
