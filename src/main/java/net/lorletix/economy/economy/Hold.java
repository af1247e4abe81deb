package net.lorletix.economy.economy;

import java.math.BigDecimal;

/**
 * A reserved portion of an account's balance.
 *
 * <p>Holds back money that must not be spent elsewhere until the hold is settled. Only the first call to
 * {@link #commit} or {@link #release} has an effect; later calls do nothing.</p>
 */
public final class Hold {

    private final EconomyService economy;
    private final String owner;
    private final String currency;
    private final BigDecimal amount;
    private final boolean success;
    private final BigDecimal missing;
    /**
     * Set by the first commit or release; every later call is a no-op.
     */
    private boolean settled;

    Hold(EconomyService economy, String owner, String currency, BigDecimal amount, boolean success, BigDecimal missing) {
        this.economy = economy;
        this.owner = owner;
        this.currency = currency;
        this.amount = amount;
        this.success = success;
        this.missing = missing;
    }

    public boolean ok() {
        return success;
    }

    public BigDecimal amount() {
        return amount;
    }

    public BigDecimal missing() {
        return missing;
    }

    public String currency() {
        return currency;
    }

    /** Converts the hold into a real withdrawal. */
    public TxResult commit(TxType type, String reason) {
        // A failed hold never reserved anything, so commit returns INVALID and leaves the account
        // untouched.
        if (!success || settled) {
            return TxResult.invalid("hold already settled");
        }
        // Marked settled before settling, so a second commit cannot withdraw twice.
        settled = true;
        return economy.settleHold(owner, currency, amount, type, reason);
    }

    /** Returns the reserved funds to the spendable pool. */
    public void release() {
        if (!success || settled) {
            return;
        }
        settled = true;
        economy.releaseHold(owner, currency, amount);
    }

    /** A hold that could not be established. */
    public static Hold failed(EconomyService economy, String owner, String currency, BigDecimal missing) {
        // Amount is zero because nothing was reserved; missing holds the shortfall reported by
        // hold().
        return new Hold(economy, owner, currency, BigDecimal.ZERO, false, missing);
    }
}
