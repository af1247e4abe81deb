/*
 * Holds one market listing in memory: either a fixed-price BIN sale, or an auction that may also
 * have a buy-now price. Identity, seller, item, amount and currency are fixed at construction.
 * Prices, bid details, expiry, buyer and state change through paired getter and setter methods.
 * close is synchronized against a volatile state, so among concurrent closers only one moves an
 * active listing to SOLD, EXPIRED or CANCELLED; reopen sets it back to ACTIVE. The price helpers
 * choose between the bid, the fixed price and the buy-now price according to kind.
 */
package net.lorletix.economy.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Una singola offerta al mercato, nella sua rappresentazione in memoria.
 */
public final class Listing {

    public enum Kind { BIN, AUCTION }
    public enum State { ACTIVE, SOLD, EXPIRED, CANCELLED }

    private final long id;
    private final String seller;
    private final String sellerName;
    private final ItemStack item;
    /**
     * Empty for a single-item listing. The getter returns this same list, so callers fill the
     * bundle through it.
     */
    private final List<ItemStack> bundleItems = new ArrayList<>();
    private final int amount;
    private final String itemKey;

    private final Kind kind;
    private final String currency;
    /** Prezzo fisso per il BIN; prezzo di partenza per l'asta. */
    private BigDecimal price;
    private BigDecimal binPrice;
    /** Migliore offerta corrente sull'asta; {@code null} finché non arriva nessuna. */
    private BigDecimal bid;
    private String bidder;
    private String bidderName;
    private int bidCount;
    private boolean autoRelist;
    private String buyer;
    private String buyerName;
    /**
     * Stays null until sold records a sale time.
     */
    private Long soldAt;
    private final long createdAt;
    private long expiresAt;
    /**
     * Volatile so that a state written by one thread is seen by others calling state or active
     * without taking the lock.
     */
    private volatile State state;

    public Listing(long id, String seller, String sellerName, ItemStack item, int amount,
                   Kind kind, String currency,
                   BigDecimal price, BigDecimal binPrice, BigDecimal bid, String bidder, String bidderName,
                   int bidCount, String itemKey, boolean autoRelist, long createdAt, long expiresAt, State state) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.item = item;
        this.amount = amount;
        this.kind = kind;
        this.currency = currency;
        this.price = price;
        this.binPrice = binPrice;
        this.bid = bid;
        this.bidder = bidder;
        this.bidderName = bidderName;
        this.bidCount = bidCount;
        this.itemKey = itemKey;
        this.autoRelist = autoRelist;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.state = state;
    }

    public long id() { return id; }
    public String seller() { return seller; }
    public String sellerName() { return sellerName; }
    /** Copia difensiva: l'oggetto in memoria non deve mutare. */
    public ItemStack item() { return item.clone(); }
    public int amount() { return amount; }
    public String itemKey() { return itemKey; }
    public List<ItemStack> bundleItems() { return bundleItems; }
    public boolean bundle() { return !bundleItems.isEmpty(); }

    /**
     * For a bundle, amount is ignored and each stack's amount is summed; e.g. stacks of 16 and 32
     * give 48.
     */
    public int totalItems() {
        if (!bundle()) return amount;
        int total = 0;
        for (ItemStack item : bundleItems) total += item.getAmount();
        return total;
    }
    public Kind kind() { return kind; }
    public String currency() { return currency; }

    public BigDecimal price() { return price; }
    public void price(BigDecimal price) { this.price = price; }

    public BigDecimal binPrice() { return binPrice; }
    public void binPrice(BigDecimal binPrice) { this.binPrice = binPrice; }
    /** True per un BIN o per un'asta che ha anche un compra subito. */
    public boolean hasBuyNow() { return kind == Kind.BIN || binPrice != null && binPrice.signum() > 0; }
    /**
     * For BIN the fixed price serves as the buy-now price; for an auction it is binPrice, which
     * may be null.
     */
    public BigDecimal buyNowPrice() { return kind == Kind.BIN ? price : binPrice; }

    public BigDecimal bid() { return bid; }
    public String bidder() { return bidder; }
    public String bidderName() { return bidderName; }
    public int bidCount() { return bidCount; }
    public void bid(BigDecimal bid, String bidder, String bidderName) {
        this.bid = bid; this.bidder = bidder; this.bidderName = bidderName;
    }
    public void bidCount(int bidCount) { this.bidCount = bidCount; }
    public void countBid() { this.bidCount++; }

    /** Quanto costa comprarlo in questo istante. */
    public BigDecimal currentPrice() {
        // An auction uses the current bid once it is positive and otherwise its starting price; a
        // BIN always uses price.
        return kind == Kind.AUCTION && bid != null && bid.signum() > 0 ? bid : price;
    }

    /** Prezzo unitario, semplice da confrontare tra stack di size diversa. */
    public BigDecimal unitPrice() {
        // The divisor is clamped to at least 1, so an empty bundle or zero amount does not divide
        // by zero. Four decimals are kept, rounded half up; e.g. 10 over 3 items gives 3.3333.
        int total = Math.max(1, totalItems());
        return currentPrice().divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP);
    }

    public boolean autoRelist() { return autoRelist; }
    public void autoRelist(boolean autoRelist) { this.autoRelist = autoRelist; }

    public String buyer() { return buyer; }
    public String buyerName() { return buyerName; }
    public Long soldAt() { return soldAt; }
    public void sold(String buyer, String buyerName, long at) {
        this.buyer = buyer; this.buyerName = buyerName; this.soldAt = at;
    }

    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public void expiresAt(long expiresAt) { this.expiresAt = expiresAt; }
    /**
     * Clamped at zero once the expiry has passed.
     */
    public long millisLeft() { return Math.max(0L, expiresAt - System.currentTimeMillis()); }
    /**
     * Already counts as expired at exactly expiresAt.
     */
    public boolean expired() { return System.currentTimeMillis() >= expiresAt; }

    public State state() { return state; }
    public void state(State state) { this.state = state; }
    public boolean active() { return state == State.ACTIVE; }

    /**
     * Chiude l'oggetto una sola volta: chi arriva dopo trova lo stato già cambiato.
     *
     * @return true se la chiusura l'ha eseguita questa chiamata
     */
    public synchronized boolean close(State to) {
        // Only an ACTIVE listing can be closed. Any later call returns false and leaves the state
        // set by the first close.
        if (state != State.ACTIVE) return false;
        state = to;
        return true;
    }

    /** Riporta l'oggetto allo stato attivo. */
    public synchronized void reopen() { state = State.ACTIVE; }

    /** Quantità del lotto come oggetto pronto da consegnare. */
    public ItemStack fullStack() {
        // Works on a clone with the amount forced to at least 1, so a zero amount still yields one
        // deliverable item; bundle items are not included.
        ItemStack copy = item.clone();
        copy.setAmount(Math.max(1, amount));
        return copy;
    }
}
