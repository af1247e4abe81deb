/*
 * Buffers ledger entries in memory and writes them to the transactions table, and answers history,
 * count and audit queries straight from the database. record assigns an in-memory sequence id and
 * queues the entry, and flush drains up to 5,000 entries per call inside one database transaction.
 * On failure the batch goes back into the queue, so later flush calls retry it. Entries still
 * queued are not visible to the query methods.
 */
package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.storage.Database;

/**
 * Persists balance changes.
 *
 * <p>Entries are buffered in a {@link ConcurrentLinkedQueue} and written in batches by {@link #flush()}.
 * When the buffer grows past 10,000 entries, recording a transaction triggers a flush.</p>
 */
public final class TransactionLog {

    private final EconomyCore core;
    private final Queue<Transaction> queue = new ConcurrentLinkedQueue<>();
    /**
     * Ids start at 1 for each log instance and are never written to the table; history returns the
     * table's own id column.
     */
    private final AtomicLong sequence = new AtomicLong();
    private volatile boolean enabled = true;

    public TransactionLog(EconomyCore core) {
        this.core = core;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Stages a transaction and returns its sequence id. */
    public long record(TxType type, String currency, BigDecimal amount, String from, String to, String reason) {
        // The counter advances even while logging is disabled, so callers still get distinct ids
        // when nothing is stored.
        long id = sequence.incrementAndGet();
        if (!enabled) {
            return id;
        }
        queue.add(new Transaction(id, System.currentTimeMillis(), type, currency, amount, from, to, reason, null));
        if (queue.size() > 10_000) {
            // When triggered here, flush runs on the thread that called record, which in
            // EconomyService still holds the account locks.
            flush();
        }
        return id;
    }

    /** Writes up to 5,000 buffered transactions in a single batch. */
    public int flush() {
        if (queue.isEmpty()) {
            return 0;
        }
        List<Transaction> batch = new ArrayList<>();
        Transaction next;
        // At most 5,000 entries per call, so a backlog of 12,000 needs three flushes to empty.
        while (batch.size() < 5_000 && (next = queue.poll()) != null) {
            batch.add(next);
        }
        // Another thread may have drained the queue between the isEmpty test and the polling.
        if (batch.isEmpty()) {
            return 0;
        }
        Database db = core.database();
        boolean ok = db.transaction(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + db.tTransactions + " (ts, type, currency, amount, from_owner, to_owner, reason, meta) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (Transaction tx : batch) {
                    ps.setLong(1, tx.timestamp());
                    ps.setString(2, tx.type().name());
                    ps.setString(3, tx.currency());
                    ps.setBigDecimal(4, tx.amount());
                    ps.setString(5, tx.from());
                    ps.setString(6, tx.to());
                    ps.setString(7, tx.reason());
                    ps.setString(8, tx.meta());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (Exception e) {
                // Checked exceptions are wrapped so the lambda can throw; the outcome is judged by
                // the boolean that db.transaction returns.
                throw new IllegalStateException(e);
            }
        });
        if (!ok) {
            // Failed entries go to the tail, behind any recorded meanwhile; their ts values still
            // hold the original times.
            queue.addAll(batch); // put them back for the next attempt
            return 0;
        }
        return batch.size();
    }

    /** Reads the most recent transactions for an owner. */
    public List<Transaction> history(String owner, int limit, int offset) {
        Database db = core.database();
        // Rows match either side of a transfer and come newest first; the limit is raised to at
        // least 1 and the offset to at least 0.
        return db.query(
                "SELECT id, ts, type, currency, amount, from_owner, to_owner, reason, meta FROM " + db.tTransactions
                        + " WHERE from_owner = ? OR to_owner = ? ORDER BY ts DESC LIMIT ? OFFSET ?",
                rs -> new Transaction(rs.getLong(1), rs.getLong(2), parse(rs.getString(3)),
                        rs.getString(4), rs.getBigDecimal(5), rs.getString(6), rs.getString(7),
                        rs.getString(8), rs.getString(9)),
                owner, owner, Math.max(1, limit), Math.max(0, offset));
    }

    public int count(String owner) {
        Database db = core.database();
        List<Integer> rows = db.query(
                "SELECT COUNT(*) FROM " + db.tTransactions + " WHERE from_owner = ? OR to_owner = ?",
                rs -> rs.getInt(1), owner, owner);
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    /** Sums amounts per type since a timestamp, split into created vs destroyed money. */
    public Map<TxType, BigDecimal[]> audit(String currency, long since) {
        Database db = core.database();
        Map<TxType, BigDecimal[]> out = new LinkedHashMap<>();
        db.query("SELECT type, SUM(amount) FROM " + db.tTransactions
                        + " WHERE currency = ? AND ts >= ? GROUP BY type",
                rs -> {
                    TxType type = parse(rs.getString(1));
                    BigDecimal sum = rs.getBigDecimal(2);
                    if (sum == null) {
                        sum = BigDecimal.ZERO;
                    }
                    // Each type maps to a pair of created and destroyed sums; a DEPOSIT sum of 500
                    // gives [500, 0], and PAY gives [0, 0].
                    out.put(type, new BigDecimal[]{
                            type.creates() ? sum : BigDecimal.ZERO,
                            type.destroys() ? sum : BigDecimal.ZERO});
                    return null;
                }, currency, since);
        return out;
    }

    private static TxType parse(String s) {
        try {
            // Type names not in TxType map to OTHER.
            return TxType.valueOf(s);
        } catch (Exception e) {
            return TxType.OTHER;
        }
    }

    public int pending() {
        return queue.size();
    }
}
