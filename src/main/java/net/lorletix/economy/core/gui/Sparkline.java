package net.lorletix.economy.core.gui;

import java.math.BigDecimal;
import java.util.List;

/**
 * One-line MiniMessage charts for item lore.
 */
public final class Sparkline {

    private static final char[] BARS = {'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█'};

    private Sparkline() {
    }

    /**
     * A bar chart of at most {@code width} points, green when the last value is at or above the first,
     * red otherwise. Longer histories are sampled evenly, so the chart spans the whole list.
     */
    public static String render(List<BigDecimal> values, int width) {
        int n = values.size();
        int points = Math.max(1, Math.min(width, n));
        double[] sampled = new double[points];
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < points; i++) {
            // The first and last values are always included.
            int index = points == 1 ? n - 1 : (int) ((long) i * (n - 1) / (points - 1));
            sampled[i] = values.get(index).doubleValue();
            min = Math.min(min, sampled[i]);
            max = Math.max(max, sampled[i]);
        }
        StringBuilder out = new StringBuilder(change(values) >= 0 ? "<green>" : "<red>");
        for (double value : sampled) {
            // A flat history draws a middle bar.
            int level = max > min ? (int) Math.round((value - min) / (max - min) * (BARS.length - 1)) : 3;
            out.append(BARS[level]);
        }
        return out.toString();
    }

    /**
     * Percent change from the first to the last value, e.g. 200 to 210 gives 5.0; 0 when the first is 0.
     */
    public static double change(List<BigDecimal> values) {
        if (values.size() < 2 || values.get(0).signum() == 0) {
            return 0.0;
        }
        double first = values.get(0).doubleValue();
        return (values.get(values.size() - 1).doubleValue() - first) / first * 100.0;
    }

    /**
     * A bar of {@code width} cells, {@code round(ratio * width)} of them in {@code fillTag}, the rest in
     * {@code emptyTag}.
     */
    public static String gauge(double ratio, int width, String fillTag, String emptyTag) {
        int filled = (int) Math.round(Math.max(0D, Math.min(1D, ratio)) * width);
        return fillTag + "|".repeat(filled) + emptyTag + "|".repeat(width - filled);
    }
}
