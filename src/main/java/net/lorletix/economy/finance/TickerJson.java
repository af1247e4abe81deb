package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Binance ticker answers: a list of {symbol, price} objects, a single such object, or an
 * error object {code, msg}. A small JSON reader, so no library is needed for it.
 */
final class TickerJson {

    /** Binance's "Invalid symbol." error code. */
    private static final int INVALID_SYMBOL = -1121;

    private TickerJson() {
    }

    /**
     * {@code prices}: symbol to price, never null. {@code readable}: the body was a price answer.
     * {@code symbolError}: Binance rejected a symbol. {@code message}: the host's error text, or null.
     */
    record Answer(Map<String, BigDecimal> prices, boolean readable, boolean symbolError, String message) {}

    /** Never throws: a missing or malformed body gives an unreadable answer with no prices. */
    static Answer read(String body) {
        Object root;
        try {
            Parser parser = new Parser(body == null ? "" : body);
            root = parser.value();
            parser.end();
        } catch (RuntimeException | StackOverflowError malformed) {
            return new Answer(Map.of(), false, false, null);
        }
        Map<String, BigDecimal> prices = new LinkedHashMap<>();
        if (root instanceof List<?> list) {
            for (Object item : list) {
                price(item, prices);
            }
            return new Answer(prices, true, false, null);
        }
        if (root instanceof Map<?, ?> map) {
            if (price(map, prices)) {
                return new Answer(prices, true, false, null);
            }
            Object code = map.get("code");
            Object msg = map.get("msg");
            boolean symbol = code instanceof BigDecimal c && c.compareTo(BigDecimal.valueOf(INVALID_SYMBOL)) == 0;
            String message = msg instanceof String s ? s : code == null ? null : "code " + code;
            return new Answer(prices, false, symbol, message);
        }
        return new Answer(prices, false, false, null);
    }

    /** Adds one {symbol, price} object; the price may be a string (as Binance sends it) or a number. */
    private static boolean price(Object item, Map<String, BigDecimal> prices) {
        if (!(item instanceof Map<?, ?> map) || !(map.get("symbol") instanceof String symbol)) {
            return false;
        }
        try {
            Object price = map.get("price");
            if (price instanceof BigDecimal number) {
                prices.put(symbol, number);
            } else if (price instanceof String text) {
                prices.put(symbol, new BigDecimal(text.trim()));
            } else {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** JSON to Map, List, String, BigDecimal, Boolean or null. */
    private static final class Parser {

        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            switch (c) {
                case '{': {
                    Map<String, Object> map = new LinkedHashMap<>();
                    i++;
                    if (next() == '}') {
                        i++;
                        return map;
                    }
                    do {
                        if (next() != '"') {
                            throw new IllegalArgumentException("key expected at " + i);
                        }
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (more('}'));
                    return map;
                }
                case '[': {
                    List<Object> list = new ArrayList<>();
                    i++;
                    if (next() == ']') {
                        i++;
                        return list;
                    }
                    do {
                        list.add(value());
                    } while (more(']'));
                    return list;
                }
                case '"':
                    return string();
                default:
                    if (s.startsWith("true", i) || s.startsWith("null", i)) {
                        i += 4;
                        return c == 't' ? Boolean.TRUE : null;
                    }
                    if (s.startsWith("false", i)) {
                        i += 5;
                        return Boolean.FALSE;
                    }
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                        i++;
                    }
                    return new BigDecimal(s.substring(start, i));
            }
        }

        /** After an element: a comma means another one follows, the closer ends the container. */
        private boolean more(char close) {
            char c = next();
            i++;
            if (c == ',') {
                return true;
            }
            if (c != close) {
                throw new IllegalArgumentException("'" + close + "' expected at " + (i - 1));
            }
            return false;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> out.append(e);
                }
            }
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
            i++;
        }

        /** Skips whitespace and peeks; throws at the end of the text. */
        private char next() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        void end() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i < s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
        }
    }
}
