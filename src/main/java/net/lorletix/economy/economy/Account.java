package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One owner account holding balances for one or more currencies. Amounts are
 * kept in memory; persistence is handled by AccountService.
 *
 * <p>{@link BigDecimal} values are stored exactly as the caller supplied them:
 * the rounding policy belongs to the {@link Currency}.</p>
 */
public final class Account {

    private final String owner;
    private volatile String name;
    /**
     * A currency with no entry reads as zero everywhere in this class, so absent and zero balances
     * behave the same.
     */
    private final Map<String, BigDecimal> balances = new ConcurrentHashMap<>();
    /** Reserved amounts per currency. */
    private final Map<String, BigDecimal> holds = new ConcurrentHashMap<>();
    /**
     * Nothing in this class takes the lock. add and subtract read and then write, so callers hold
     * it for the whole change to keep concurrent updates from overwriting each other.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private volatile boolean dirty;

    /** Creates an account for the given owner and last known display name. */
    public Account(String owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** Returns the owner identifier. */
    public String owner() {
        return owner;
    }

    /** Returns the last known display name, or {@code null} when unknown. */
    public String name() {
        return name;
    }

    /** Stores a new display name and marks the account dirty when it changed. */
    public void name(String value) {
        // A null name is ignored. An unchanged name does not set dirty, so repeated joins with the
        // same name cause no write.
        if (value != null && !value.equals(this.name)) {
            this.name = value;
            dirty = true;
        }
    }

    /** Returns the lock guarding mutations of this account. */
    public ReentrantLock lock() {
        return lock;
    }

    /** Balance of a currency. */
    public BigDecimal balance(String currency) {
        return balances.getOrDefault(currency, BigDecimal.ZERO);
    }

    /**
     * Balance minus pending holds, never below zero.
     */
    public BigDecimal available(String currency) {
        BigDecimal hold = holds.getOrDefault(currency, BigDecimal.ZERO);
        BigDecimal balance = balance(currency);
        BigDecimal available = balance.subtract(hold);
        // Clamped rather than negative: balance 5 with hold 8 gives 0, not -3.
        return available.signum() < 0 ? BigDecimal.ZERO : available;
    }

    /** Returns the amount currently held for the given currency. */
    public BigDecimal held(String currency) {
        return holds.getOrDefault(currency, BigDecimal.ZERO);
    }

    /** Sets the balance and marks the account dirty. */
    public void set(String currency, BigDecimal amount) {
        balances.put(currency, amount == null ? BigDecimal.ZERO : amount);
        dirty = true;
    }

    /** Restores a balance loaded from storage without marking the account dirty. */
    public void restore(String currency, BigDecimal amount) {
        // Leaves dirty untouched, so values loaded from storage are not written straight back.
        balances.put(currency, amount == null ? BigDecimal.ZERO : amount);
    }

    /** Adds an amount to a balance, marks the account dirty, and returns the new total. */
    public BigDecimal add(String currency, BigDecimal amount) {
        // No floor or cap is applied here, so the result may be negative. A null amount throws
        // from BigDecimal.add.
        BigDecimal next = balance(currency).add(amount);
        set(currency, next);
        return next;
    }

    /** Subtracts an amount from a balance, marks the account dirty, and returns the new total. */
    public BigDecimal subtract(String currency, BigDecimal amount) {
        BigDecimal next = balance(currency).subtract(amount);
        set(currency, next);
        return next;
    }

    /** Reserves an amount against available funds. */
    public void reserve(String currency, BigDecimal amount) {
        // Adds to any existing hold for the currency. It is not checked against the balance.
        holds.merge(currency, amount, BigDecimal::add);
    }

    /** Releases an amount previously reserved for the given currency. */
    public void freeHold(String currency, BigDecimal amount) {
        holds.compute(currency, (k, current) -> {
            if (current == null) return null;
            // Returning null from compute removes the entry: hold 5 freed by 8 drops the key
            // instead of storing -3.
            BigDecimal left = current.subtract(amount);
            return left.signum() <= 0 ? null : left;
        });
    }

    /** Returns a copy of all currency balances. */
    public Map<String, BigDecimal> balances() {
        // A snapshot copy, so callers can iterate while balances change.
        return new LinkedHashMap<>(balances);
    }

    /** Returns whether every balance is zero. */
    public boolean isEmpty() {
        // An account with no balances at all counts as empty.
        for (BigDecimal b : balances.values()) {
            if (b.signum() != 0) return false;
        }
        return true;
    }

    /** Returns whether this account has unsaved changes. */
    public boolean dirty() {
        return dirty;
    }

    /** Marks this account as persisted. */
    public void clean() {
        dirty = false;
    }

    /** Marks this account as requiring persistence. */
    public void markDirty() {
        dirty = true;
    }
}
