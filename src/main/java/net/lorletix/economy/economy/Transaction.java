/*
 * One immutable ledger entry; of stamps the current time and leaves id 0 and meta null, whereas
 * TransactionLog.record assigns a sequence id.
 */
package net.lorletix.economy.economy;

import java.math.BigDecimal;

/** One accounting entry. */
public record Transaction(long id, long timestamp, TxType type, String currency, BigDecimal amount,
                          String from, String to, String reason, String meta) {

    public static Transaction of(TxType type, String currency, BigDecimal amount, String from, String to, String reason) {
        return new Transaction(0, System.currentTimeMillis(), type, currency, amount, from, to, reason, null);
    }
}
