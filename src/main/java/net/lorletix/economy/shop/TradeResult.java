/*
 * Immutable result of a shop buy or sell: a status with traded amount, money total and missing
 * funds. Factories fill unused fields with zero; amount also carries remaining allowance when
 * limited.
 */
package net.lorletix.economy.shop;

import java.math.BigDecimal;

/** Outcome of a buy or a sell. */
public record TradeResult(Status status, int amount, BigDecimal total, BigDecimal missing) {

    public enum Status {
        OK,
        NO_PERMISSION,
        NOT_BUYABLE,
        NOT_SELLABLE,
        LIMIT_REACHED,
        NOT_ENOUGH_MONEY,
        NOT_ENOUGH_ITEMS,
        NO_SPACE,
        CANCELLED,
        CREATIVE,
        ERROR
    }

    public boolean ok() {
        return status == Status.OK;
    }

    public static TradeResult ok(int amount, BigDecimal total) {
        return new TradeResult(Status.OK, amount, total, BigDecimal.ZERO);
    }

    public static TradeResult fail(Status status) {
        return new TradeResult(status, 0, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public static TradeResult notEnoughMoney(BigDecimal missing) {
        return new TradeResult(Status.NOT_ENOUGH_MONEY, 0, BigDecimal.ZERO, missing);
    }

    /**
     * Amount holds how many may still be traded today, 0 when the limit is used up.
     */
    public static TradeResult limited(int allowed) {
        return new TradeResult(Status.LIMIT_REACHED, allowed, BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
