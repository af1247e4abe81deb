/*
 * Outcome of a mutation: OK carries the new balance and log id; LIMIT carries the balance
 * unchanged; INSUFFICIENT carries the shortfall; INVALID and ERROR carry a message; every non-OK
 * result has id 0.
 */
package net.lorletix.economy.economy;

import java.math.BigDecimal;

/** The outcome of a mutation. */
public record TxResult(TxResult.Status status, BigDecimal newBalance, BigDecimal missing, String error, long id) {

    public enum Status {
        OK,
        INSUFFICIENT,
        LIMIT,
        INVALID,
        ERROR
    }

    public boolean ok() {
        return status == Status.OK;
    }

    public static TxResult ok(BigDecimal newBalance, long id) {
        return new TxResult(Status.OK, newBalance, BigDecimal.ZERO, null, id);
    }

    public static TxResult insufficient(BigDecimal missing) {
        return new TxResult(Status.INSUFFICIENT, BigDecimal.ZERO, missing, null, 0);
    }

    public static TxResult limit(BigDecimal newBalance) {
        return new TxResult(Status.LIMIT, newBalance, BigDecimal.ZERO, null, 0);
    }

    public static TxResult invalid(String reason) {
        return new TxResult(Status.INVALID, BigDecimal.ZERO, BigDecimal.ZERO, reason, 0);
    }

    public static TxResult error(String reason) {
        return new TxResult(Status.ERROR, BigDecimal.ZERO, BigDecimal.ZERO, reason, 0);
    }
}
