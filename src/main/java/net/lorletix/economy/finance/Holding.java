/*
 * Records one owner's position in one asset as a unit count and a weighted average purchase price.
 * Buys fold into the average; sells reduce units but keep the average until the position is
 * closed. Value and profit use 16 significant digits and are rounded to four decimals.
 */
package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Holding {

    /**
     * Sixteen significant digits with half-up rounding, used for every product in this class.
     */
    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_UP);

    private final String owner;
    private final String assetId;
    private BigDecimal units;
    private BigDecimal avgPrice;

    public Holding(String owner, String assetId, BigDecimal units, BigDecimal avgPrice) {
        this.owner = owner;
        this.assetId = assetId;
        this.units = units == null ? BigDecimal.ZERO : units;
        this.avgPrice = avgPrice == null ? BigDecimal.ZERO : avgPrice;
    }

    public String owner() {
        return owner;
    }

    public String assetId() {
        return assetId;
    }

    public BigDecimal units() {
        return units;
    }

    public BigDecimal avgPrice() {
        return avgPrice;
    }

    public void add(BigDecimal boughtUnits, BigDecimal price) {
        // Weighted average: 10 units at 5 plus 10 bought at 8 gives (50 + 80) / 20 = 6.5. If the
        // units sum to zero, the average resets to 0 instead of dividing by zero.
        BigDecimal spentBefore = units.multiply(avgPrice, MC);
        BigDecimal spentNow = boughtUnits.multiply(price, MC);
        units = units.add(boughtUnits);
        avgPrice = units.signum() == 0
                ? BigDecimal.ZERO
                : spentBefore.add(spentNow).divide(units, 8, RoundingMode.HALF_UP);
    }

    /**
     * A partial sale leaves avgPrice unchanged; selling as many units as held, or more, resets
     * both units and the average to zero.
     */
    public void remove(BigDecimal soldUnits) {
        units = units.subtract(soldUnits);
        if (units.signum() <= 0) {
            units = BigDecimal.ZERO;
            avgPrice = BigDecimal.ZERO;
        }
    }

    public BigDecimal value(BigDecimal price) {
        return units.multiply(price, MC).setScale(4, RoundingMode.HALF_UP);
    }

    public BigDecimal profit(BigDecimal price) {
        // With avg 6.5, price 7 and 20 units, the profit is 10.0000.
        return price.subtract(avgPrice).multiply(units, MC).setScale(4, RoundingMode.HALF_UP);
    }

    public double profitPercent(BigDecimal price) {
        // A zero average price returns 0.0 instead of dividing by zero.
        if (avgPrice.signum() == 0) return 0.0;
        return price.subtract(avgPrice).doubleValue() / avgPrice.doubleValue() * 100.0;
    }

    public boolean empty() {
        return units.signum() <= 0;
    }
}
