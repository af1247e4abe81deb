/*
 * Routes every balance read and write through the accounts, currencies and settings held by the
 * shared core. Reads use find and return zero for an unknown owner, while mutations use account
 * and never null-check the result. Each mutation rounds the amount with the currency, re-checks
 * it, locks, changes the balance, logs through TransactionLog.record and then calls fire, which
 * publishes the delta on the sync bus and raises the Bukkit event. Hold objects call back into
 * settleHold and releaseHold, so a reservation taken by hold is finished here under the same
 * account lock.
 */
package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.BalanceChangeEvent;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
import net.lorletix.economy.core.util.Ids;

import org.bukkit.Bukkit;

/**
 * The single place where every balance mutation happens.
 *
 * <p>Each mutation is applied under the per-account {@link ReentrantLock} (acquired in a stable order by
 * sorted key to rule out transfer deadlock), validated, committed to the in-memory {@link Account}, written
 * to the transaction log, and announced through a {@link BalanceChangeEvent}.</p>
 */
public final class EconomyService {

    /**
     * Shared hub for accounts, currencies, settings, the transaction log, the sync bus and error
     * reporting; every method here reaches state only through it.
     */
    private final EconomyCore core;

    public EconomyService(EconomyCore core) {
        this.core = core;
    }

    // ------------------------------------------------------------------ reads

    public BigDecimal balance(String owner, String currency) {
        // find is used so that reading an unknown owner yields zero without going through account,
        // which the mutations use.
        Account account = core.accounts().find(owner);
        return account == null ? BigDecimal.ZERO : account.balance(currency);
    }

    public BigDecimal available(String owner, String currency) {
        // Spendable amount as Account reports it; has, withdraw, transfer and hold all test
        // against this rather than the raw balance.
        Account account = core.accounts().find(owner);
        return account == null ? BigDecimal.ZERO : account.available(currency);
    }

    public boolean has(String owner, String currency, BigDecimal amount) {
        // A null, zero or negative request counts as affordable, so has returns true for it
        // without looking up the account.
        if (amount == null || amount.signum() <= 0) {
            return true;
        }
        return available(owner, currency).compareTo(amount) >= 0;
    }

    public String format(BigDecimal amount, String currency, Locale locale) {
        return core.currencies().get(currency).format(amount, locale);
    }

    // ------------------------------------------------------------------ core mutations

    /** Adds {@code amount} to the account. Fails softly on a non-positive amount or a balance limit. */
    public TxResult deposit(String owner, String currencyId, BigDecimal amount, TxType type, String reason) {
        if (amount == null || amount.signum() <= 0) {
            return TxResult.invalid("amount must be positive");
        }
        Currency currency = core.currencies().get(currencyId);
        // Rounding happens before the second positivity check because an amount below the
        // currency's smallest unit can round to zero, and it is then rejected instead of logging
        // an empty deposit.
        amount = currency.round(amount);
        if (amount.signum() <= 0) {
            return TxResult.invalid("amount below the smallest unit");
        }
        Account account = core.accounts().account(owner);
        ReentrantLock lock = account.lock();
        lock.lock();
        try {
            // The read, the limit test and the write all happen under the account lock, so two
            // concurrent deposits cannot both read the same old balance.
            BigDecimal before = account.balance(currency.id());
            BigDecimal after = before.add(amount);
            BigDecimal max = currency.max();
            // A null or non-positive max means no cap; with max 1000, balance 950 and amount 100,
            // after is 1050, so LIMIT returns 950 and nothing is written or logged.
            if (max != null && max.signum() > 0 && after.compareTo(max) > 0) {
                return TxResult.limit(before);
            }
            account.set(currency.id(), after);
            // The log entry and the event come after set, so both describe the committed balance;
            // a deposit is logged with a null sender and the owner as receiver.
            long id = core.transactions().record(type, currency.id(), amount, null, owner, reason);
            fire(owner, currency.id(), before, after, type, reason);
            return TxResult.ok(after, id);
        } finally {
            lock.unlock();
        }
    }

    /** Removes {@code amount} from the account, honouring the negative-balance setting. */
    public TxResult withdraw(String owner, String currencyId, BigDecimal amount, TxType type, String reason) {
        if (amount == null || amount.signum() <= 0) {
            return TxResult.invalid("amount must be positive");
        }
        Currency currency = core.currencies().get(currencyId);
        amount = currency.round(amount);
        if (amount.signum() <= 0) {
            return TxResult.invalid("amount below the smallest unit");
        }
        Account account = core.accounts().account(owner);
        ReentrantLock lock = account.lock();
        lock.lock();
        try {
            BigDecimal before = account.balance(currency.id());
            BigDecimal spendable = account.available(currency.id());
            // With negative balances allowed, this test is skipped and after may drop below zero;
            // otherwise spendable 30 and amount 50 give INSUFFICIENT with missing 20.
            if (!core.settings().allowNegative() && spendable.compareTo(amount) < 0) {
                return TxResult.insufficient(amount.subtract(spendable));
            }
            BigDecimal after = before.subtract(amount);
            account.set(currency.id(), after);
            long id = core.transactions().record(type, currency.id(), amount, owner, null, reason);
            fire(owner, currency.id(), before, after, type, reason);
            return TxResult.ok(after, id);
        } finally {
            lock.unlock();
        }
    }

    /** Moves {@code amount} between players atomically, optionally diverting {@code cut} to the tax account. */
    public TxResult transfer(String from, String to, String currencyId, BigDecimal amount, BigDecimal cut,
                             TxType type, String reason) {
        if (amount == null || amount.signum() <= 0) {
            return TxResult.invalid("amount must be positive");
        }
        // A null sender or a self-transfer is rejected before any account is fetched; a null
        // receiver is not caught here.
        if (from == null || from.equals(to)) {
            return TxResult.invalid("same account");
        }
        Currency currency = core.currencies().get(currencyId);
        amount = currency.round(amount);
        if (amount.signum() <= 0) {
            return TxResult.invalid("amount below the smallest unit");
        }
        // The cut is rounded and clamped into the range zero to amount, so net is never negative;
        // amount 100 with cut 5 takes 100 from the sender, gives 95 to the receiver and leaves 5
        // as tax.
        BigDecimal tax = cut == null ? BigDecimal.ZERO : currency.round(cut);
        if (tax.signum() < 0) {
            tax = BigDecimal.ZERO;
        }
        if (tax.compareTo(amount) > 0) {
            tax = amount;
        }
        BigDecimal net = amount.subtract(tax);

        Account sender = core.accounts().account(from);
        Account receiver = core.accounts().account(to);
        // Stable lock order by account key prevents A->B / B->A deadlock.
        Account first = from.compareTo(to) <= 0 ? sender : receiver;
        Account second = first == sender ? receiver : sender;
        // Both locks stay held for the whole body, including the tax credit, and are released in
        // reverse order in the finally block.
        first.lock().lock();
        second.lock().lock();
        try {
            BigDecimal senderBefore = sender.balance(currency.id());
            BigDecimal spendable = sender.available(currency.id());
            // The sender is tested against the gross amount, tax included, not against net.
            if (!core.settings().allowNegative() && spendable.compareTo(amount) < 0) {
                return TxResult.insufficient(amount.subtract(spendable));
            }
            BigDecimal receiverBefore = receiver.balance(currency.id());
            BigDecimal receiverAfter = receiverBefore.add(net);
            BigDecimal max = currency.max();
            // The cap is checked on the receiver's balance after net; on LIMIT the returned
            // balance is the receiver's, not the sender's.
            if (max != null && max.signum() > 0 && receiverAfter.compareTo(max) > 0) {
                return TxResult.limit(receiverBefore);
            }
            BigDecimal senderAfter = senderBefore.subtract(amount);
            sender.set(currency.id(), senderAfter);
            receiver.set(currency.id(), receiverAfter);
            // The main entry records net, not amount; the tax gets its own TAX entry below, so the
            // two entries together equal what the sender lost.
            long id = core.transactions().record(type, currency.id(), net, from, to, reason);
            // Each side gets its own fire call, so two events and two sync messages are emitted,
            // each with that side's delta.
            fire(from, currency.id(), senderBefore, senderAfter, type, reason);
            fire(to, currency.id(), receiverBefore, receiverAfter, type, reason);

            if (tax.signum() > 0) {
                String sink = core.settings().taxAccount();
                if (sink != null && !sink.isBlank() && !sink.equalsIgnoreCase("server")) {
                    // The tax account is credited through add with share only, so it gets a sync
                    // message but no BalanceChangeEvent, while the two player locks are still
                    // held.
                    Account taxAccount = core.accounts().account(Ids.synthetic("system", sink));
                    taxAccount.lock().lock();
                    try {
                        taxAccount.add(currency.id(), tax);
                    } finally {
                        taxAccount.lock().unlock();
                    }
                    share(taxAccount.owner(), currency.id(), tax);
                    core.transactions().record(TxType.TAX, currency.id(), tax, from, taxAccount.owner(), reason + " (tax)");
                } else {
                    // No tax account: nobody is credited, the fee is only logged.
                    core.transactions().record(TxType.TAX, currency.id(), tax, from, null, reason + " (tax)");
                }
            }
            // The result carries the sender's new balance and the id of the main entry, not the
            // tax entry.
            return TxResult.ok(senderAfter, id);
        } finally {
            second.lock().unlock();
            first.lock().unlock();
        }
    }

    /** Sets an absolute balance. */
    public TxResult set(String owner, String currencyId, BigDecimal amount, String reason) {
        Currency currency = core.currencies().get(currencyId);
        // A null amount sets the balance to zero, and a negative target is raised to zero unless
        // negative balances are allowed; no max check is made.
        BigDecimal target = currency.round(amount == null ? BigDecimal.ZERO : amount);
        if (target.signum() < 0 && !core.settings().allowNegative()) {
            target = BigDecimal.ZERO;
        }
        Account account = core.accounts().account(owner);
        account.lock().lock();
        try {
            BigDecimal before = account.balance(currency.id());
            account.set(currency.id(), target);
            // The absolute difference is logged, with direction shown by from/to: lowering 50 to
            // 20 logs 30 from the owner, raising logs it to the owner, and no change logs zero
            // with both sides null.
            long id = core.transactions().record(TxType.ADMIN_SET, currency.id(), target.subtract(before).abs(),
                    before.compareTo(target) > 0 ? owner : null,
                    before.compareTo(target) < 0 ? owner : null, reason);
            fire(owner, currency.id(), before, target, TxType.ADMIN_SET, reason);
            return TxResult.ok(target, id);
        } finally {
            account.lock().unlock();
        }
    }

    // ------------------------------------------------------------------ holds

    /**
     * Reserves {@code amount} so a subsequent spend is guaranteed to succeed, locking funds without
     * instantly moving them.
     */
    public Hold hold(String owner, String currencyId, BigDecimal amount) {
        Currency currency = core.currencies().get(currencyId);
        if (amount == null || amount.signum() <= 0) {
            // A non-positive request gives a successful zero-amount hold; committing it reaches
            // settleHold's zero branch and logs nothing.
            return new Hold(this, owner, currency.id(), BigDecimal.ZERO, true, BigDecimal.ZERO);
        }
        BigDecimal wanted = currency.round(amount);
        if (wanted.signum() <= 0) {
            // When rounding leaves nothing, the failed hold reports the original, unrounded amount
            // as missing.
            return Hold.failed(this, owner, currency.id(), amount);
        }
        Account account = core.accounts().account(owner);
        account.lock().lock();
        try {
            BigDecimal spendable = account.available(currency.id());
            // The spendable test and the reservation share one lock, so two holds cannot both
            // claim the same funds; spendable 40 and wanted 60 fail with missing 20.
            if (spendable.compareTo(wanted) < 0) {
                return Hold.failed(this, owner, currency.id(), wanted.subtract(spendable));
            }
            account.reserve(currency.id(), wanted);
            return new Hold(this, owner, currency.id(), wanted, true, BigDecimal.ZERO);
        } finally {
            account.lock().unlock();
        }
    }

    /** Converts a reserved hold into an actual withdrawal. */
    TxResult settleHold(String owner, String currencyId, BigDecimal amount, TxType type, String reason) {
        if (amount == null || amount.signum() <= 0) {
            // A zero or absent amount returns OK with the current balance and id 0, and writes no
            // log entry.
            return TxResult.ok(balance(owner, currencyId), 0L);
        }
        Account account = core.accounts().account(owner);
        account.lock().lock();
        try {
            // The reservation is freed before the balance is lowered; no spendable or
            // negative-balance test is made here, because the amount was tested against spendable
            // when the hold was taken.
            account.freeHold(currencyId, amount);
            BigDecimal before = account.balance(currencyId);
            BigDecimal after = before.subtract(amount);
            account.set(currencyId, after);
            long id = core.transactions().record(type, currencyId, amount, owner, null, reason);
            fire(owner, currencyId, before, after, type, reason);
            return TxResult.ok(after, id);
        } finally {
            account.lock().unlock();
        }
    }

    /** Releases a hold without spending it. */
    void releaseHold(String owner, String currencyId, BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) {
            return;
        }
        Account account = core.accounts().account(owner);
        account.lock().lock();
        try {
            // Releasing only frees the reservation; nothing is logged, shared or announced.
            account.freeHold(currencyId, amount);
        } finally {
            account.lock().unlock();
        }
    }

    // ------------------------------------------------------------------ internals

    private void fire(String owner, String currency, BigDecimal before, BigDecimal after, TxType type, String reason) {
        // share runs before the fireEvents test, so sync messages go out even when events are
        // disabled.
        share(owner, currency, after.subtract(before));
        if (!core.settings().fireEvents()) {
            return;
        }
        try {
            // The event is marked asynchronous when raised off the main thread, as Bukkit
            // requires. Listener failures are reported rather than thrown, because the balance is
            // already committed.
            BalanceChangeEvent event = new BalanceChangeEvent(!Bukkit.isPrimaryThread(), owner, currency,
                    before, after, type.name(), reason);
            Bukkit.getPluginManager().callEvent(event);
        } catch (Throwable t) {
            core.errors().report(t, "balance-change-event");
        }
    }

    /** Publishes a relative balance change on the sync channel. */
    private void share(String owner, String currency, BigDecimal delta) {
        SyncBus bus = core.sync();
        // Nothing is sent without an enabled bus or for a zero delta; toPlainString keeps the
        // delta free of exponent notation, for example -12.5 rather than a scientific form.
        if (bus == null || !bus.enabled() || delta.signum() == 0) {
            return;
        }
        bus.publish(SyncWiring.BALANCE, SyncBus.join(owner, currency, delta.toPlainString()));
    }
}
