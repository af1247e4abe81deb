package net.lorletix.economy.market;

import java.math.BigDecimal;

/**
 * Offerta su un'asta.
 *
 * @param maxAmount {@code null} per le offerte secche
 */
public record Bid(
        long id,
        long listingId,
        String bidder,
        String bidderName,
        BigDecimal amount,
        BigDecimal maxAmount,
        long timestamp,
        String state
) {
    /**
     * Automatic only when the maximum exceeds the current amount, e.g. amount 100 with max 100 is
     * a plain bid, max 150 is automatic.
     */
    public boolean automatic() {
        return maxAmount != null && maxAmount.compareTo(amount) > 0;
    }
}
