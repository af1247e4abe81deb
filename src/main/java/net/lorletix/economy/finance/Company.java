/*
 * Tracks a player-founded company whose shares trade as the asset named by assetId. It keeps a
 * share count split into free and held shares, a cash treasury, and a dividend rate with the time
 * of the last payout. Setters keep the treasury non-null, hold the dividend rate within 0 to 100
 * and keep free shares between 0 and the total. Book value per share divides the treasury across
 * all shares.
 */
package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Company {

    private final String id;
    private String name;
    private final String founder;
    private final String founderName;
    private final String assetId;
    /**
     * sharesTotal has no setter, so it is fixed after construction; sharesFree is the part not
     * held by anyone, as sharesHeld shows.
     */
    private long sharesTotal;
    private long sharesFree;
    private BigDecimal treasury;
    private double dividendRate;
    /**
     * Boxed so it can be null; the setter stores whatever it is given.
     */
    private Long lastDividend;
    private final long createdAt;

    public Company(String id, String name, String founder, String founderName, String assetId,
                   long sharesTotal, long sharesFree, BigDecimal treasury, double dividendRate,
                   Long lastDividend, long createdAt) {
        this.id = id;
        this.name = name;
        this.founder = founder;
        this.founderName = founderName;
        this.assetId = assetId;
        this.sharesTotal = sharesTotal;
        this.sharesFree = sharesFree;
        // Defaulting to zero lets addTreasury and bookValuePerShare run without null checks.
        this.treasury = treasury == null ? BigDecimal.ZERO : treasury;
        this.dividendRate = dividendRate;
        this.lastDividend = lastDividend;
        this.createdAt = createdAt;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void name(String value) {
        this.name = value;
    }

    public String founder() {
        return founder;
    }

    public String founderName() {
        return founderName;
    }

    public String assetId() {
        return assetId;
    }

    public long sharesTotal() {
        return sharesTotal;
    }

    public long sharesFree() {
        return sharesFree;
    }

    public void sharesFree(long value) {
        // With 1000 total shares, a value of 1200 becomes 1000 and a value of -5 becomes 0.
        this.sharesFree = Math.max(0, Math.min(sharesTotal, value));
    }

    public BigDecimal treasury() {
        return treasury;
    }

    public void treasury(BigDecimal value) {
        this.treasury = value == null ? BigDecimal.ZERO : value;
    }

    public void addTreasury(BigDecimal amount) {
        // No sign check, so a negative amount draws the treasury down and can take it below zero.
        this.treasury = treasury.add(amount);
    }

    public double dividendRate() {
        return dividendRate;
    }

    public void dividendRate(double value) {
        // The setter clamps the rate, for example 150 to 100 and -2 to 0.
        this.dividendRate = Math.max(0, Math.min(100, value));
    }

    public Long lastDividend() {
        return lastDividend;
    }

    public void lastDividend(Long value) {
        this.lastDividend = value;
    }

    public long createdAt() {
        return createdAt;
    }

    public BigDecimal bookValuePerShare() {
        if (sharesTotal <= 0) return BigDecimal.ZERO;
        // Eight decimals with half-up rounding: a treasury of 1000 over 3 shares gives
        // 333.33333333; zero or negative shares give 0.
        return treasury.divide(BigDecimal.valueOf(sharesTotal), 8, RoundingMode.HALF_UP);
    }

    public long sharesHeld() {
        return sharesTotal - sharesFree;
    }
}
