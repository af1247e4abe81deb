package net.lorletix.economy.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.Locale;

/**
 * Time string parsing and formatting.
 *
 * <p>Accepts inputs like {@code 250ms}, {@code 30s}, {@code 5m}, {@code 2h}, {@code 1d},
 * {@code 1w} and any combination ({@code 1h30m}). A bare number is interpreted as seconds.
 * Fractional values are multiplied out in milliseconds, so {@code 1.5m} equals {@code 1m30s}.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Parses a human duration string.
     *
     * @param input the string to parse.
     * @return the duration, or {@code null} if the input is null, empty or cannot be parsed.
     */
    public static Duration parse(String input) {
        if (input == null) {
            return null;
        }
        // Spaces are removed, so "1h 30m" parses like "1h30m"; case is folded with the root locale
        // so unit letters match under any default locale.
        String s = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (s.isEmpty()) {
            return null;
        }
        // Plain number => seconds.
        if (s.chars().allMatch(Character::isDigit)) {
            // Only pure digits take this path; "1.5" goes through the loop below and ends up as
            // 1500 ms.
            try {
                return Duration.ofSeconds(Long.parseLong(s));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        long totalMillis = 0L;
        BigDecimal value = BigDecimal.ZERO;
        int decimals = -1; // -1 = integer part, >= 0 = fractional digit count
        boolean hasDigits = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (decimals >= 0) {
                    decimals++;
                    // Each fractional digit is scaled by its own position: "1.25" adds 0.2, then
                    // 0.05.
                    value = value.add(BigDecimal.valueOf(c - '0').movePointLeft(decimals));
                } else {
                    // An integer digit shifts the running value one place left: "12" is 1, then 10
                    // + 2.
                    value = value.movePointRight(1).add(BigDecimal.valueOf(c - '0'));
                }
                hasDigits = true;
            } else if (c == '.' || c == ',') {
                // A separator before any digit, or a second separator, rejects the input: ".5m"
                // and "1.2.3s" both give null.
                if (!hasDigits || decimals >= 0) {
                    return null;
                }
                decimals = 0;
            } else {
                // A unit with no number in front, such as the second letter of "1hm", rejects the
                // whole input.
                if (!hasDigits) {
                    return null;
                }
                // Two-character units ("ms") are consumed whole so the trailing 's' is not read as seconds.
                long unitMillis;
                if (c == 'm' && i + 1 < s.length() && s.charAt(i + 1) == 's') {
                    unitMillis = 1L;
                    i++;
                } else {
                unitMillis = switch (c) {
                    case 'w' -> 7L * 86_400_000L;
                    case 'd' -> 86_400_000L;
                    case 'h' -> 3_600_000L;
                    case 'm' -> 60_000L;
                    case 's' -> 1_000L;
                    default -> -1L;
                };
                }
                if (unitMillis < 0) {
                    return null;
                }
                // Each part is rounded to whole milliseconds: "1.5m" is 1.5 × 60000 = 90000 ms. A
                // product beyond the long range makes longValueExact throw ArithmeticException.
                totalMillis += value.multiply(BigDecimal.valueOf(unitMillis))
                        .setScale(0, RoundingMode.HALF_UP).longValueExact();
                // Reset so the next number in "1h30m" starts from zero.
                value = BigDecimal.ZERO;
                decimals = -1;
                hasDigits = false;
            }
        }
        // A trailing number without unit is also seconds.
        if (hasDigits) {
            // So "1h30" is one hour plus 30 seconds.
            totalMillis += value.multiply(BigDecimal.valueOf(1_000L))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
        } else if (decimals >= 0) {
            return null;
        }
        return Duration.ofMillis(totalMillis);
    }

    /**
     * Formats a duration in two largest units, e.g. {@code 1d 6h}, {@code 12h 30m}, {@code 42m}, {@code 8s}.
     *
     * @param duration the duration; may be {@code null} or zero.
     * @return a human-readable string.
     */
    public static String format(Duration duration, net.lorletix.economy.core.text.MessageService messages, String locale) {
        // Null and negative durations both print as zero seconds.
        if (duration == null || duration.isNegative()) {
            duration = Duration.ZERO;
        }
        // Sub-second parts are dropped: 1500 ms formats as one second.
        long total = duration.getSeconds();
        long days = total / 86_400;
        long hours = total % 86_400 / 3_600;
        long minutes = total % 3_600 / 60;
        long seconds = total % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append(word(messages, locale, "day"));
        }
        // Hours are left out from seven days on, so eight days prints only the days.
        if (hours > 0 && days < 7) {
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(hours).append(word(messages, locale, "hour"));
        }
        // Minutes appear only without days, and seconds only when nothing larger was printed: 3605
        // s gives just the hour.
        if (minutes > 0 && days == 0) {
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(minutes).append(word(messages, locale, "minute"));
        }
        if (sb.isEmpty()) {
            sb.append(Math.max(seconds, 0)).append(word(messages, locale, "second"));
        }
        return sb.toString();
    }

    private static String word(net.lorletix.economy.core.text.MessageService messages, String locale, String unit) {
        String key = "common.time." + unit;
        String text = messages == null ? null : messages.rawOrNull(locale, key);
        // Without a message service or key the unit shrinks to its first letter, giving "1d" or
        // "30m".
        return text == null ? unit.substring(0, 1) : text;
    }

    /**
     * Formats a duration compactly, e.g. {@code 1d 6h}, {@code 12h 30m}, {@code 8s}.
     */
    public static String compact(Duration duration) {
        if (duration == null || duration.isNegative()) {
            return "0s";
        }
        long total = duration.getSeconds();
        // Above a minute there are always two units, even when the second is zero: 86400 s gives
        // "1d 0h".
        if (total >= 86_400) {
            return total / 86_400 + "d " + (total % 86_400 / 3_600) + "h";
        }
        if (total >= 3_600) {
            return total / 3_600 + "h " + (total % 3_600 / 60) + "m";
        }
        if (total >= 60) {
            return total / 60 + "m " + (total % 60) + "s";
        }
        return total + "s";
    }
}
