/*
 * Holds one player's loan in a bank currency: fixed terms (id, owner, currency, principal, rate,
 * instalment, issue time) plus repayment state that callers change through the one-argument
 * setters (outstanding amount, next due time, missed count, state). open and progress derive their
 * answers from state, outstanding and principal.
 */
package net.lorletix.economy.bank;

import java.math.BigDecimal;

/**
 * An active or settled loan.
 */
public final class Loan {

    public enum State { ACTIVE, PAID, DEFAULTED }

    private final long id;
    private final String owner;
    private final String currency;
    private final BigDecimal principal;
    private BigDecimal outstanding;
    private final double ratePercent;
    private final BigDecimal instalment;
    private final long takenAt;
    private long nextDue;
    private int missed;
    private State state;

    public Loan(long id, String owner, String currency, BigDecimal principal, BigDecimal outstanding,
                double ratePercent, BigDecimal instalment, long takenAt, long nextDue, int missed, State state) {
        this.id = id;
        this.owner = owner;
        this.currency = currency;
        this.principal = principal;
        this.outstanding = outstanding;
        this.ratePercent = ratePercent;
        this.instalment = instalment;
        this.takenAt = takenAt;
        this.nextDue = nextDue;
        this.missed = missed;
        this.state = state;
    }

    public long id() { return id; }
    public String owner() { return owner; }
    public String currency() { return currency; }
    public BigDecimal principal() { return principal; }
    public BigDecimal outstanding() { return outstanding; }
    /**
     * Negative values are clamped to zero, so an overpayment leaves nothing owed instead of a
     * credit; a null value throws on signum.
     */
    public void outstanding(BigDecimal value) { this.outstanding = value.signum() < 0 ? BigDecimal.ZERO : value; }
    public double ratePercent() { return ratePercent; }
    public BigDecimal instalment() { return instalment; }
    public long takenAt() { return takenAt; }
    public long nextDue() { return nextDue; }
    public void nextDue(long ms) { this.nextDue = ms; }
    public int missed() { return missed; }
    public void missed(int value) { this.missed = value; }
    public State state() { return state; }
    public void state(State state) { this.state = state; }

    /**
     * Only an ACTIVE loan with something still owed is open; a PAID or DEFAULTED loan, or an
     * ACTIVE one at zero, is not.
     */
    public boolean open() { return state == State.ACTIVE && outstanding.signum() > 0; }

    /** Fraction repaid, 0 at issue to 1 when settled. */
    public double progress() {
        // A zero or negative principal reports fully repaid, which also keeps the division below
        // from dividing by zero.
        if (principal.signum() <= 0) return 1D;
        BigDecimal paid = principal.subtract(outstanding);
        // If outstanding has grown to or past the principal, progress stays at 0 instead of going
        // negative.
        if (paid.signum() <= 0) return 0D;
        // For example principal 1000 with 250 outstanding gives 750 / 1000 = 0.75; min caps any
        // result above 1.
        return Math.min(1D, paid.doubleValue() / principal.doubleValue());
    }
}
