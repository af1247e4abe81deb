/*
 * Holds the live state of one tradable asset: fixed identity and price bounds, a mutable current
 * price with previous close, open and day high/low, the simulation parameters read by
 * MarketSimulator, an optional timed event, and a bounded price history. Price writes go through
 * one of three paths. The clamping setter and realPrice both widen the day high/low, while rebase
 * overwrites every day stat. resetDay starts a new day from the current price. The realSymbol and
 * realAt fields are volatile; all other fields are plain.
 */
package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Material;

public final class Asset {

    public enum Kind {CRYPTO, STOCK, COMPANY}

    private final String id;
    private final Kind kind;
    private final String symbol;
    private final String display;
    private final Material icon;

    /**
     * Day stats are compared against every new price, so they must be non-null; the constructor
     * guarantees this by falling back to the price.
     */
    private BigDecimal price;
    private BigDecimal prevClose;
    private BigDecimal openPrice;
    private BigDecimal dayHigh;
    private BigDecimal dayLow;

    /**
     * MarketSimulator.step uses drift and volatility as the per-step parameters of its exponential
     * random move; MarketSimulator.fill divides trade volume by liquidity.
     */
    private double volatility;
    private double drift;
    private double liquidity;

    private final BigDecimal minPrice;
    private final BigDecimal maxPrice;

    private BigDecimal supply;
    private boolean enabled;

    private final String companyId;

    /**
     * eventKind is looked up by MarketSimulator.eventOf, so an unknown name simply has no effect;
     * eventUntil is compared against System.currentTimeMillis.
     */
    private String eventKind;
    private long eventUntil;

    // realSymbol is set only while this asset follows a real market instead of simulating
    private volatile String realSymbol;
    /**
     * Volatile like realSymbol, so a write on one thread is visible to readers on another.
     */
    private volatile long realAt;
    /**
     * Bounded only by the maxPoints passed to pushHistory.
     */
    private final Deque<BigDecimal> history = new ArrayDeque<>();

    public Asset(String id, Kind kind, String symbol, String display, Material icon, BigDecimal price,
                 BigDecimal prevClose, BigDecimal openPrice, BigDecimal dayHigh, BigDecimal dayLow,
                 double volatility, double drift, double liquidity, BigDecimal minPrice, BigDecimal maxPrice,
                 BigDecimal supply, boolean enabled, String companyId) {
        this.id = id;
        this.kind = kind;
        this.symbol = symbol;
        this.display = display;
        this.icon = icon;
        this.price = price;
        // A missing or non-positive stat falls back to the current price, so an asset loaded with
        // prevClose 0 starts at a 0% change.
        this.prevClose = prevClose != null && prevClose.signum() > 0 ? prevClose : price;
        this.openPrice = openPrice != null && openPrice.signum() > 0 ? openPrice : price;
        this.dayHigh = dayHigh != null && dayHigh.signum() > 0 ? dayHigh : price;
        this.dayLow = dayLow != null && dayLow.signum() > 0 ? dayLow : price;
        this.volatility = volatility;
        this.drift = drift;
        // Floored at 1.0 so the liquidity divisor in MarketSimulator.fill is never zero; a stored
        // 0.2 becomes 1.0.
        this.liquidity = Math.max(1.0, liquidity);
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.supply = supply;
        this.enabled = enabled;
        this.companyId = companyId;
    }

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public String symbol() {
        return symbol;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon;
    }

    public BigDecimal price() {
        return price;
    }

    public void price(BigDecimal value) {
        BigDecimal clamped = value;
        // A null or non-positive bound means no limit on that side; with min 1 and max 100, a
        // value of 150 is stored as 100 and dayHigh rises to at least 100.
        if (minPrice != null && minPrice.signum() > 0 && clamped.compareTo(minPrice) < 0) clamped = minPrice;
        if (maxPrice != null && maxPrice.signum() > 0 && clamped.compareTo(maxPrice) > 0) clamped = maxPrice;
        this.price = clamped;
        if (clamped.compareTo(dayHigh) > 0) dayHigh = clamped;
        if (clamped.compareTo(dayLow) < 0) dayLow = clamped;
    }

    public BigDecimal prevClose() {
        return prevClose;
    }

    public void prevClose(BigDecimal value) {
        this.prevClose = value;
    }

    public BigDecimal openPrice() {
        return openPrice;
    }

    public void openPrice(BigDecimal value) {
        this.openPrice = value;
    }

    public BigDecimal dayHigh() {
        return dayHigh;
    }

    public BigDecimal dayLow() {
        return dayLow;
    }

    /**
     * prevClose is left unchanged, so changePercent keeps measuring against it until
     * prevClose(value) is called.
     */
    public void resetDay() {
        this.openPrice = price;
        this.dayHigh = price;
        this.dayLow = price;
    }

    public String realSymbol() {
        return realSymbol;
    }

    public void realSymbol(String value) {
        this.realSymbol = value;
    }

    /**
     * When true, MarketSimulator.step returns the price unchanged and fill executes at the price
     * without moving it.
     */
    public boolean followsReal() {
        return realSymbol != null;
    }

    public long realAt() {
        return realAt;
    }

    public void realAt(long value) {
        this.realAt = value;
    }

    // sets the price without the min/max clamp; day high/low still track it
    public void realPrice(BigDecimal value) {
        this.price = value;
        if (value.compareTo(dayHigh) > 0) dayHigh = value;
        if (value.compareTo(dayLow) < 0) dayLow = value;
    }

    // resets the price and all day stats to one new baseline
    public void rebase(BigDecimal value) {
        this.price = value;
        this.prevClose = value;
        this.openPrice = value;
        this.dayHigh = value;
        this.dayLow = value;
    }

    public double volatility() {
        return volatility;
    }

    public void volatility(double value) {
        this.volatility = value;
    }

    public double drift() {
        return drift;
    }

    public void drift(double value) {
        this.drift = value;
    }

    public double liquidity() {
        return liquidity;
    }

    public BigDecimal minPrice() {
        return minPrice;
    }

    public BigDecimal maxPrice() {
        return maxPrice;
    }

    public BigDecimal supply() {
        return supply;
    }

    public void supply(BigDecimal value) {
        this.supply = value;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean value) {
        this.enabled = value;
    }

    public String companyId() {
        return companyId;
    }

    public String eventKind() {
        return eventKind;
    }

    public long eventUntil() {
        return eventUntil;
    }

    /**
     * Passing a null kind or a past time ends the event, because inEvent needs both a name and a
     * future deadline.
     */
    public void event(String kind, long until) {
        this.eventKind = kind;
        this.eventUntil = until;
    }

    public boolean inEvent() {
        return eventKind != null && eventUntil > System.currentTimeMillis();
    }

    public double changePercent() {
        // Uses double arithmetic: prevClose 50 and price 55 give 10.0; a null or zero prevClose
        // gives 0.0.
        if (prevClose == null || prevClose.signum() == 0) return 0.0;
        return price.subtract(prevClose).doubleValue() / prevClose.doubleValue() * 100.0;
    }

    /**
     * Appends the newest point and trims from the oldest end; a maxPoints of 0 or less leaves the
     * history empty.
     */
    public void pushHistory(BigDecimal close, int maxPoints) {
        history.addLast(close);
        while (history.size() > maxPoints) history.removeFirst();
    }

    public List<BigDecimal> history() {
        // Returns a copy, so callers cannot alter the internal deque.
        return new ArrayList<>(history);
    }

    public int historySize() {
        return history.size();
    }

    public BigDecimal marketCap() {
        // A null supply counts as zero; supply 1000 at price 2.5 gives 2500.0.
        return supply == null ? BigDecimal.ZERO : supply.multiply(price);
    }
}
