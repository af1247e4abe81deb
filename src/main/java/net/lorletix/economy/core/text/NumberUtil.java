package net.lorletix.economy.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Amount parsing, rounding and formatting.
 */
public final class NumberUtil {

    /** Storage holds DECIMAL(30,4): at most 26 integer digits. */
    private static final BigDecimal LIMIT = BigDecimal.TEN.pow(26);
    private static final Pattern AMOUNT = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern NONZERO_DIGIT = Pattern.compile("[1-9]");
    private static final String[] SUFFIXES = {"K", "M", "B", "T"};

    private NumberUtil() {
    }

    /**
     * Typed text to an amount: {@code all} gives {@code available} (null when that is null), a comma is read as
     * the decimal point. Null when unreadable; zero and negatives are returned for the caller to check.
     */
    public static BigDecimal parseAmount(String raw, BigDecimal available) {
        if (raw == null) return null;
        String s = raw.trim().replace(',', '.');
        if (s.equalsIgnoreCase("all")) return available;
        if (!AMOUNT.matcher(s).matches()) return null;
        return sane(new BigDecimal(s));
    }

    /** {@code v}, or null when it does not fit storage (zero and negatives are fine). */
    public static BigDecimal sane(BigDecimal v) {
        return v == null || v.abs().compareTo(LIMIT) >= 0 ? null : v;
    }

    /** Rounded half-up to {@code decimals} places; null counts as zero. */
    public static BigDecimal money(BigDecimal amount, int decimals) {
        return (amount == null ? BigDecimal.ZERO : amount).setScale(decimals, RoundingMode.HALF_UP);
    }

    /** A signed percentage such as {@code +5.00%} or {@code -1.2%}; not-a-number shows as zero. */
    public static String percent(double value, int decimals) {
        if (!Double.isFinite(value)) value = 0;
        String text = String.format(Locale.ROOT, "%." + decimals + "f%%", Math.abs(value));
        // A value that rounds to zero carries no sign.
        if (!NONZERO_DIGIT.matcher(text).find()) return text;
        return (value > 0 ? "+" : "-") + text;
    }

    /**
     * Locale-formatted amount: whole numbers without decimals, others with {@code decimals} places. From
     * {@code compactFrom} (when set and positive) on, shortened with K, M, B or T and up to two decimals.
     */
    public static String compact(BigDecimal v, int decimals, Locale locale, BigDecimal compactFrom) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.ROOT : locale);
        format.setRoundingMode(RoundingMode.HALF_UP);
        if (compactFrom != null && compactFrom.signum() > 0 && v.abs().compareTo(compactFrom) >= 0
                && v.abs().compareTo(BigDecimal.valueOf(1000)) >= 0) {
            int unit = 0;
            BigDecimal scaled = v.movePointLeft(3);
            while (unit < SUFFIXES.length - 1 && scaled.abs().compareTo(BigDecimal.valueOf(1000)) >= 0) {
                scaled = scaled.movePointLeft(3);
                unit++;
            }
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(2);
            return format.format(scaled) + SUFFIXES[unit];
        }
        int places = v.stripTrailingZeros().scale() <= 0 ? 0 : decimals;
        format.setMinimumFractionDigits(places);
        format.setMaximumFractionDigits(places);
        return format.format(v);
    }
}
