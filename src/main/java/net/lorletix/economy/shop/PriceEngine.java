package net.lorletix.economy.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;

/**
 * The elasticity heart of the shop: every purchase presses the entry's price factor up,
 * every sale eases it down, and the factor slowly recovers toward neutral. Prices are
 * always derived from the base prices and the live factor (never stored).
 *
 * <p>Safety rails:
 * <ul>
 *   <li>The factor is clamped to {@code [min-factor, max-factor]}, so a farmed entry can
 *       never become worthless and a hoarded one can never become infinite.</li>
 *   <li>Sell prices are additionally capped below buy prices by the configured margin.</li>
 *   <li>Each move scales with traded volume relative to {@code reference-volume}.</li>
 * </ul>
 * State and price history are persisted to the database so trends survive restarts and
 * feed the history chart.
 */
public final class PriceEngine {

    /**
     * Per-entry live state. bought and sold are lifetime unit counters, and factor multiplies the
     * base prices.
     */
    private static final class State {
        long bought;
        long sold;
        double factor = 1.0;
        long updatedAt = System.currentTimeMillis();
        boolean dirty; // true when the state changed since the last save
    }

    private final EconomyCore core;
    private final Map<String, State> states = new ConcurrentHashMap<>();
    // entry id -> recent price samples, oldest first (live chart source)
    private final Map<String, Deque<BigDecimal>> history = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private double elasticity = 0.02;
    private double referenceVolume = 64.0;
    private double minFactor = 0.35;
    private double maxFactor = 2.5;
    private double recoveryPerHour = 0.1;
    private int historyPoints = 96;
    private long historyIntervalMillis = 900_000L;
    private double minMarginPercent = 20.0;

    public PriceEngine(EconomyCore core) {
        this.core = core;
    }

    /**
     * The margin is applied even without a config. With a null config, every other setting keeps
     * its current value. Each bound below keeps later arithmetic sane: referenceVolume of at least
     * 1 prevents division by zero, and maxFactor of at least minFactor keeps the band non-empty.
     * elasticity is left unbounded.
     */
    public void configure(ConfigFile config, double minMargin) {
        this.minMarginPercent = minMargin;
        if (config == null) {
            return;
        }
        this.enabled = config.getBool("dynamic-pricing.enabled", true);
        this.elasticity = config.getDouble("dynamic-pricing.elasticity", 0.02);
        this.referenceVolume = Math.max(1.0, config.getDouble("dynamic-pricing.reference-volume", 64));
        this.minFactor = Math.max(0.01, config.getDouble("dynamic-pricing.min-factor", 0.35));
        this.maxFactor = Math.max(this.minFactor, config.getDouble("dynamic-pricing.max-factor", 2.5));
        this.recoveryPerHour = Math.max(0.0, config.getDouble("dynamic-pricing.recovery-per-hour", 0.1));
        this.historyPoints = config.getInt("dynamic-pricing.history-points", 96, 8, 512);
        this.historyIntervalMillis = config.getMillis("dynamic-pricing.history-interval", 900_000L);
    }

    public boolean enabled() {
        return enabled;
    }

    public long historyIntervalMillis() {
        return historyIntervalMillis;
    }

    // ---- state lifecycle ----

    /** Warm the in-memory state and history from the database. */
    public void load() {
        // Clearing first ensures entries removed from the database do not linger in memory.
        states.clear();
        history.clear();
        Database db = core.database();
        db.query("SELECT entry_id, bought, sold, factor, updated_at FROM " + db.tShopState, rows -> {
            State state = new State();
            state.bought = rows.getLong(2);
            state.sold = rows.getLong(3);
            // Stored factors pass through clamp, so NaN, zero or negative values reload as 1.0.
            // Out-of-band values are pulled into the current band.
            state.factor = clamp(rows.getDouble(4));
            state.updatedAt = rows.getLong(5);
            states.put(rows.getString(1), state);
            return null;
        });
        // Ascending order plus addLast keeps each deque oldest-first. Trimming from the front
        // keeps the newest historyPoints samples.
        db.query("SELECT entry_id, buy_price FROM " + db.tShopHistory + " ORDER BY ts ASC", rows -> {
            Deque<BigDecimal> points = history.computeIfAbsent(rows.getString(1), id -> new ArrayDeque<>());
            points.addLast(rows.getBigDecimal(2));
            while (points.size() > historyPoints) {
                points.removeFirst();
            }
            return null;
        });
    }

    /** Persist dirty entry state; returns the number of entries written. */
    public int save() {
        List<Map.Entry<String, State>> dirty = new ArrayList<>();
        for (Map.Entry<String, State> entry : states.entrySet()) {
            if (entry.getValue().dirty) {
                dirty.add(entry);
            }
        }
        if (dirty.isEmpty()) {
            return 0;
        }
        Database db = core.database();
        // Everything below runs inside ONE transaction, so a failed write leaves nothing half-applied.
        boolean ok = db.transaction(connection -> {
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + db.tShopState + " (entry_id, bought, sold, factor, stock, updated_at) "
                    + "VALUES (?, ?, ?, ?, -1, ?) ON DUPLICATE KEY UPDATE bought = VALUES(bought), "
                    + "sold = VALUES(sold), factor = VALUES(factor), updated_at = VALUES(updated_at)")) {
                for (Map.Entry<String, State> entry : dirty) {
                    insert.setString(1, entry.getKey());
                    insert.setLong(2, entry.getValue().bought);
                    insert.setLong(3, entry.getValue().sold);
                    insert.setDouble(4, entry.getValue().factor);
                    insert.setLong(5, entry.getValue().updatedAt);
                    insert.addBatch();
                }
                insert.executeBatch();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        if (!ok) {
            return 0; // entries stay dirty for the next cycle
        }
        for (Map.Entry<String, State> entry : dirty) {
            entry.getValue().dirty = false;
        }
        return dirty.size();
    }

    private State state(String entryId) {
        // The first access creates a neutral state, so merely pricing an entry adds it to the map.
        return states.computeIfAbsent(entryId, id -> new State());
    }

    // ---- prices ----

    public double factor(ShopEntry entry) {
        return enabled && entry.dynamic() ? state(entry.id()).factor : 1.0;
    }

    /** Current unit BUY price (what the player pays the server). ZERO when not buyable. */
    public BigDecimal buyPrice(ShopEntry entry) {
        if (!entry.buyable()) {
            return BigDecimal.ZERO;
        }
        return scale(entry.baseBuy().multiply(BigDecimal.valueOf(factor(entry))));
    }

    /**
     * Current unit SELL price, capped below the buy price by the minimum margin when the
     * entry is also buyable. ZERO when not sellable.
     */
    public BigDecimal sellPrice(ShopEntry entry) {
        if (!entry.sellable()) {
            return BigDecimal.ZERO;
        }
        BigDecimal price = scale(entry.baseSell().multiply(BigDecimal.valueOf(factor(entry))));
        if (entry.buyable()) {
            // Example: buy 10.0000 with a 20% margin gives a ceiling of 8.0; a computed sell price
            // of 9.0000 becomes 8.0. The capped value is not rescaled.
            BigDecimal ceiling = buyPrice(entry)
                .multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(minMarginPercent).movePointLeft(2)));
            if (price.compareTo(ceiling) > 0) {
                price = ceiling;
            }
        }
        return price;
    }

    // ---- per-transaction pricing (impact + slippage) ----

    /**
     * Average unit BUY price across a basket of {@code amount}: the slippage-adjusted
     * analogue of {@link #buyPrice(ShopEntry)}.
     */
    public BigDecimal buyPrice(ShopEntry entry, int amount) {
        if (!entry.buyable()) {
            return BigDecimal.ZERO;
        }
        return scale(entry.baseBuy().multiply(BigDecimal.valueOf(tradeFactor(entry, amount, true))));
    }

    /**
     * Average unit SELL price across a basket of {@code amount}, additionally capped
     * below the BUY price at the same averaged factor by the minimum margin.
     */
    public BigDecimal sellPrice(ShopEntry entry, int amount) {
        if (!entry.sellable()) {
            return BigDecimal.ZERO;
        }
        double sellFactor = tradeFactor(entry, amount, false);
        BigDecimal price = scale(entry.baseSell().multiply(BigDecimal.valueOf(sellFactor)));
        if (entry.buyable()) {
            // The cap compares against the buy price at the same averaged factor, not the live buy
            // price, so both sides move together.
            BigDecimal ceiling = buyPriceAt(entry, sellFactor)
                .multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(minMarginPercent).movePointLeft(2)));
            if (price.compareTo(ceiling) > 0) {
                price = ceiling;
            }
        }
        return price;
    }

    /**
     * Unit BUY price at the averaged factor a sale of {@code amount} is priced at.
     */
    public BigDecimal buyPriceAtSale(ShopEntry entry, int amount) {
        if (!entry.buyable()) {
            return BigDecimal.ZERO;
        }
        return buyPriceAt(entry, tradeFactor(entry, amount, false));
    }

    /** Buy-line price at an arbitrary price factor (the margin cap's reference). */
    private BigDecimal buyPriceAt(ShopEntry entry, double factor) {
        return scale(entry.baseBuy().multiply(BigDecimal.valueOf(factor)));
    }

    /** Minimum guaranteed sell-below-buy margin in percent. */
    public double minMarginPercent() {
        return minMarginPercent;
    }

    /**
     * The factor a trade's average is computed at; neutral (1.0) when dynamic pricing
     * is off for the entry. See {@link #averageFactor}.
     */
    private double tradeFactor(ShopEntry entry, int amount, boolean buying) {
        if (!enabled || !entry.dynamic()) {
            return 1.0;
        }
        return averageFactor(state(entry.id()).factor, amount, buying,
            elasticity, referenceVolume, minFactor, maxFactor);
    }

    /**
     * Pure helper: the transaction-average price factor starting at {@code now} for one
     * trade of {@code amount}. The endpoint is pushed by {@code amount - 1} units, clamped
     * to {@code [min, max]} and never on the wrong side of {@code now}; the result is the
     * arithmetic mean of the start and that endpoint.
     */
    static double averageFactor(double now, int amount, boolean buying,
                                double elasticity, double referenceVolume,
                                double min, double max) {
        // A single unit, or a non-positive amount, trades at the current factor.
        if (amount <= 1) {
            return now;
        }
        // Relative move of the remaining amount - 1 units.
        double e = elasticity * (amount - 1) / referenceVolume;
        double next = buying ? now * (1.0 + e) : now * (1.0 - e);
        next = Math.max(min, Math.min(max, next)); // stay inside the factor band
        // Needed when now already sits outside the band. With now 3.0 and max 2.5, a buy would
        // clamp the end to 2.5. This line raises it back to 3.0, so the average stays 3.0.
        next = buying ? Math.max(now, next) : Math.min(now, next); // trades only ever push outward
        return (now + next) / 2.0; // arithmetic mean of start and end
    }

    /** Four decimals, rounded half-up. */
    private BigDecimal scale(BigDecimal price) {
        return price.setScale(4, RoundingMode.HALF_UP);
    }

    // ---- movement ----

    /** Record a purchase of {@code amount} and share it with the other servers. */
    public void onBuy(ShopEntry entry, int amount) {
        // Disabled pricing, non-dynamic entries and non-positive amounts change no state and
        // publish nothing.
        if (!enabled || !entry.dynamic() || amount <= 0) {
            return;
        }
        bought(entry.id(), amount);
        share("B", entry.id(), amount);
    }

    /** Record a sale of {@code amount} and share it with the other servers. */
    public void onSell(ShopEntry entry, int amount) {
        if (!enabled || !entry.dynamic() || amount <= 0) {
            return;
        }
        sold(entry.id(), amount);
        share("S", entry.id(), amount);
    }

    /** Apply {@code amount} bought units to the entry's state. */
    private void bought(String entryId, int amount) {
        State state = state(entryId);
        state.bought += amount;
        // Example: factor 1.0 and 64 units at elasticity 0.02 give 1.02. Unlike afterSale, a NaN
        // or non-positive result here resets to 1.0.
        state.factor = clamp(state.factor * (1.0 + elasticity * amount / referenceVolume));
        state.updatedAt = System.currentTimeMillis();
        state.dirty = true;
    }

    /** Apply {@code amount} sold units to the entry's state. */
    private void sold(String entryId, int amount) {
        State state = state(entryId);
        state.sold += amount;
        state.factor = afterSale(state.factor, amount, elasticity, referenceVolume, minFactor, maxFactor);
        state.updatedAt = System.currentTimeMillis();
        state.dirty = true;
    }

    // ---- cross-server moves ("B|<entry>|<amount>" / "S|..." / "R|...|<hours>") ----

    private void share(String action, String entryId, Object value) {
        SyncBus sync = core.sync();
        if (sync != null && sync.enabled()) {
            // Without a sync bus, or with it disabled, the move stays local.
            sync.publish(SyncWiring.SHOP, SyncBus.join(action, entryId, value));
        }
    }

    /**
     * Apply a move from another server as the same relative move a local trade or
     * recovery would make, never as an absolute set.
     */
    public void applyRemote(String payload) {
        // Remote moves go through bought, sold and recoverLocally, none of which publish, so a
        // received move is not rebroadcast. Payloads with fewer than three parts and unknown
        // actions are ignored. A non-numeric amount throws out of this method.
        String[] parts = SyncBus.split(payload);
        if (parts.length < 3) {
            return;
        }
        switch (parts[0]) {
            case "B" -> bought(parts[1], Integer.parseInt(parts[2]));
            case "S" -> sold(parts[1], Integer.parseInt(parts[2]));
            // For "R" the entry field is empty and the third field carries the elapsed hours.
            case "R" -> recoverLocally(Double.parseDouble(parts[2]));
            default -> {
            }
        }
    }

    private double clamp(double value) {
        if (Double.isNaN(value) || value <= 0) {
            return 1.0; // poisoned state heals to neutral instead of permanently dead prices
        }
        return Math.max(minFactor, Math.min(maxFactor, value));
    }

    /** The price factor after SELLING {@code amount} (the ramp walked down). */
    static double afterSale(double current, int amount, double elasticity, double referenceVolume,
                            double min, double max) {
        // An oversized sale can push eased to zero or below. It is clamped to min here, not reset
        // to neutral. Example: 1.0 minus 0.02 times 6400/64 gives -1, which becomes min.
        double eased = current * (1.0 - elasticity * amount / referenceVolume);
        if (Double.isNaN(eased)) {
            return 1.0;
        }
        return Math.max(min, Math.min(max, eased));
    }

    /**
     * Move factors back toward neutral over elapsed hours and share the move with the
     * other servers. The step never overshoots neutral.
     */
    public void recover(double hours) {
        if (!enabled || recoveryPerHour <= 0) {
            return;
        }
        // Published before the local step, so the other servers apply the same hours.
        share("R", "", hours);
        recoverLocally(hours);
    }

    private void recoverLocally(double hours) {
        if (!enabled || recoveryPerHour <= 0) {
            return;
        }
        // Each call closes the same fraction of the distance to neutral, capped at all of it.
        double fraction = Math.min(1.0, recoveryPerHour * hours);
        for (State state : states.values()) {
            // Settled factors are skipped so they are not marked dirty and rewritten every cycle.
            if (Math.abs(state.factor - 1.0) < 0.0005) {
                continue;
            }
            state.factor = clamp(state.factor + (1.0 - state.factor) * fraction);
            state.dirty = true;
        }
    }

    // ---- history ----

    /** Sample every dynamic entry's price into the rolling history and the database. */
    public void snapshot(ShopCatalog catalog) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        Database db = core.database();
        List<Object[]> rows = new ArrayList<>();
        for (ShopEntry entry : catalog.entries().values()) {
            if (!entry.dynamic()) {
                continue;
            }
            BigDecimal buy = buyPrice(entry);
            BigDecimal sell = sellPrice(entry);
            Deque<BigDecimal> points = history.computeIfAbsent(entry.id(), id -> new ArrayDeque<>());
            // Sell-only entries chart their sell price because their buy price is zero.
            points.addLast(buy.signum() > 0 ? buy : sell);
            while (points.size() > historyPoints) {
                points.removeFirst();
            }
            rows.add(new Object[]{entry.id(), now, buy, sell});
        }
        if (rows.isEmpty()) {
            return;
        }
        // The in-memory history is appended before this write, so it keeps the sample even if the
        // transaction fails.
        db.transaction(connection -> {
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + db.tShopHistory + " (entry_id, ts, buy_price, sell_price) VALUES (?, ?, ?, ?)")) {
                for (Object[] row : rows) {
                    insert.setString(1, (String) row[0]);
                    insert.setLong(2, (Long) row[1]);
                    insert.setBigDecimal(3, (BigDecimal) row[2]);
                    insert.setBigDecimal(4, (BigDecimal) row[3]);
                    insert.addBatch();
                }
                insert.executeBatch();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Trim the stored history to the configured horizon.
        long cutoff = now - historyIntervalMillis * historyPoints;
        // With the defaults, 900,000 ms times 96 points gives a 24-hour horizon.
        db.update("DELETE FROM " + db.tShopHistory + " WHERE ts < ?", cutoff);
    }

    /** Recent price samples for the chart (oldest first). Empty when unknown. */
    public List<BigDecimal> history(String entryId) {
        Deque<BigDecimal> points = history.get(entryId);
        // Callers receive a copy, so they cannot alter the rolling deque.
        return points == null ? List.of() : new ArrayList<>(points);
    }

    /** Lifetime unit counters for the detail view. */
    public long bought(String entryId) {
        // Uses get rather than state(), so querying the counters never creates an entry.
        State state = states.get(entryId);
        return state == null ? 0 : state.bought;
    }

    public long sold(String entryId) {
        State state = states.get(entryId);
        return state == null ? 0 : state.sold;
    }
}
