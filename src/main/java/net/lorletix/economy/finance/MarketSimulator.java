package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Random;

public final class MarketSimulator {

    public enum Event {
        /**
         * While an event runs, its drift bonus is added to the asset's drift and its factor scales
         * volatility.
         */
        RALLY(0.35, 1.4),
        CRASH(-0.45, 1.8),
        BUBBLE(0.8, 2.4),
        HALVING(0.5, 1.2),
        NEWS(0.0, 1.6),
        CALM(0.0, 0.4);

        private final double driftBonus;
        private final double volatilityFactor;

        Event(double driftBonus, double volatilityFactor) {
            this.driftBonus = driftBonus;
            this.volatilityFactor = volatilityFactor;
        }

        public double driftBonus() {
            return driftBonus;
        }

        public double volatilityFactor() {
            return volatilityFactor;
        }
    }

    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_UP);
    private final Random random = new Random();

    public BigDecimal step(Asset asset, double dt) {
        if (asset.followsReal()) return asset.price();
        double drift = asset.drift();
        double volatility = asset.volatility();

        if (asset.inEvent()) {
            Event event = eventOf(asset.eventKind());
            if (event != null) {
                drift += event.driftBonus();
                volatility *= event.volatilityFactor();
            }
        }

        double shock = random.nextGaussian();
        // Geometric Brownian motion step; the -0.5*sigma^2 term makes the expected factor
        // exp(drift*dt).
        double exponent = (drift - 0.5 * volatility * volatility) * dt
                + volatility * Math.sqrt(dt) * shock;
        double factor = Math.exp(exponent);
        // A single step never more than doubles or halves the price.
        factor = Math.max(0.5, Math.min(2.0, factor));

        BigDecimal next = asset.price().multiply(BigDecimal.valueOf(factor), MC);
        return next.setScale(8, RoundingMode.HALF_UP);
    }

    // cap on how far a single trade can move the price; a sell's floor is the reciprocal of the buy cap
    static final BigDecimal MAX_UP = new BigDecimal("1.35");
    /**
     * About 0.7407, so a maximal sell followed by a maximal buy roughly undoes itself.
     */
    static final BigDecimal MAX_DOWN = BigDecimal.ONE.divide(MAX_UP, 16, RoundingMode.DOWN);
    private static final BigDecimal HALF = new BigDecimal("0.5");

    // one market move: the price a trade executes at and the price it leaves behind
    public record Fill(BigDecimal price, BigDecimal after) {
    }

    // real-data assets and empty volumes fill at the current price without moving it
    public Fill fill(Asset asset, BigDecimal volume, boolean buying) {
        BigDecimal price = asset.price();
        if (asset.followsReal() || volume == null || volume.signum() <= 0) {
            return new Fill(price, price);
        }
        // trade volume relative to the asset's liquidity
        BigDecimal ratio = volume.divide(BigDecimal.valueOf(asset.liquidity()), MC);

        // Example: volume 100 against liquidity 1000 gives ratio 0.1, so a buy factor of 1.1 or a
        // sell factor of 0.9.
        BigDecimal factor = buying
                ? BigDecimal.ONE.add(ratio).min(MAX_UP)
                : BigDecimal.ONE.subtract(ratio).max(MAX_DOWN);

        // executes at the midpoint between the current price and the price after the move,
        // rounded against the trader
        RoundingMode against = buying ? RoundingMode.UP : RoundingMode.DOWN;
        // With price 20 and factor 1.1, the trade executes at 20 * 1.05 = 21.
        BigDecimal execution = price.multiply(BigDecimal.ONE.add(factor).multiply(HALF), new MathContext(16, against));
        BigDecimal after = price.multiply(factor, MC)
                .setScale(8, buying ? RoundingMode.DOWN : RoundingMode.UP);
        return new Fill(execution, after);
    }

    // would this trade fit inside the impact cap at all?
    public boolean withinCap(Asset asset, BigDecimal volume, boolean buying) {
        if (asset.followsReal() || volume == null || volume.signum() <= 0) {
            return true;
        }
        BigDecimal ratio = volume.divide(BigDecimal.valueOf(asset.liquidity()), MC);
        // A buy fits while ratio <= 0.35, a sell while ratio <= about 0.259.
        return buying
                ? ratio.compareTo(MAX_UP.subtract(BigDecimal.ONE)) <= 0
                : ratio.compareTo(BigDecimal.ONE.subtract(MAX_DOWN)) <= 0;
    }

    // how many units a sum of money buys at a fill's price, rounded down to 8 decimals
    public static BigDecimal units(BigDecimal money, Fill fill) {
        return money.divide(fill.price(), 8, RoundingMode.DOWN);
    }

    public static BigDecimal proceeds(BigDecimal units, Fill fill, int decimals) {
        // Rounded down to the given number of decimals.
        return units.multiply(fill.price(), MC).setScale(decimals, RoundingMode.DOWN);
    }

    // where a trade of <volume> would leave the price
    public BigDecimal impact(Asset asset, BigDecimal volume, boolean buying) {
        return fill(asset, volume, buying).after();
    }

    // moves the price a fraction of the way toward a fair value
    public BigDecimal towardsFairValue(Asset asset, BigDecimal fairValue, double strength) {
        if (fairValue == null || fairValue.signum() <= 0) return asset.price();
        double pull = Math.max(0.0, Math.min(1.0, strength));
        BigDecimal difference = fairValue.subtract(asset.price());
        // Example: price 100, fair value 120 and strength 0.25 give 105. Strength is clamped to
        // [0, 1].
        return asset.price().add(difference.multiply(BigDecimal.valueOf(pull), MC), MC)
                .setScale(8, RoundingMode.HALF_UP);
    }

    public Event roll(double chancePerTick) {
        // A chance of 1 or more always yields an event. Every event is equally likely, CALM
        // included.
        if (random.nextDouble() > chancePerTick) return null;
        Event[] values = Event.values();
        return values[random.nextInt(values.length)];
    }

    public static Event eventOf(String name) {
        if (name == null) return null;
        try {
            // Matches exact constant names only; any other name yields null.
            return Event.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Random random() {
        return random;
    }
}
