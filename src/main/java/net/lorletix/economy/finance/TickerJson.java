package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Binance ticker answers: a list of {symbol, price} objects, a single such object, or an
 * error object {code, msg}. The answers are flat objects, so a pattern per field is enough.
 */
final class TickerJson {

    private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)}");
    /** "name": "text" or "name": bare value. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,\\s]+))");

    private TickerJson() {
    }

    /**
     * {@code prices}: symbol to price, never null. {@code symbolError}: Binance rejected a symbol
     * (code -1121). {@code message}: the host's error text, or null.
     */
    record Answer(Map<String, BigDecimal> prices, boolean symbolError, String message) {

        /** The body was a price answer. */
        boolean readable() {
            return !prices.isEmpty();
        }
    }

    /** Never throws: a missing or malformed body gives an answer with no prices. */
    static Answer read(String body) {
        String text = body == null ? "" : body.trim();
        Map<String, BigDecimal> prices = new LinkedHashMap<>();
        Map<String, String> fields = new HashMap<>();
        for (Matcher object = OBJECT.matcher(text); object.find(); ) {
            fields.clear();
            for (Matcher field = FIELD.matcher(object.group(1)); field.find(); ) {
                fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
            }
            try {
                // The price may be a string (as Binance sends it) or a number.
                if (fields.containsKey("symbol") && fields.containsKey("price")) {
                    prices.put(fields.get("symbol"), new BigDecimal(fields.get("price").trim()));
                }
            } catch (NumberFormatException notAPrice) {
                // The entry is skipped.
            }
        }
        if (!prices.isEmpty() || !text.startsWith("{")) {
            return new Answer(prices, false, null);
        }
        String code = fields.get("code");
        return new Answer(prices, "-1121".equals(code), fields.getOrDefault("msg", code == null ? null : "code " + code));
    }
}
