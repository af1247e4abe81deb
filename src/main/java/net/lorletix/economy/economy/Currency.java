package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.util.Locale;

import net.lorletix.economy.core.text.NumberUtil;

/** Definition of one currency. */
public final class Currency {

    private final String id;
    private final String display;
    private final String plural;
    private final String symbol;
    private final String color;
    private final int decimals;
    private final BigDecimal starting;
    private final BigDecimal max;
    private final boolean payable;
    private final boolean baltop;
    private final BigDecimal compactFrom;

    /** Creates an immutable currency definition. */
    public Currency(String id, String display, String plural, String symbol, String color,
                    int decimals, BigDecimal starting, BigDecimal max, boolean payable,
                    boolean baltop, BigDecimal compactFrom) {
        this.id = id;
        this.display = display;
        this.plural = plural;
        this.symbol = symbol;
        this.color = color;
        // Clamped to 0..8: 12 becomes 8 and -1 becomes 0.
        this.decimals = Math.max(0, Math.min(8, decimals));
        // Null becomes zero, so a first join pays nothing for this currency.
        this.starting = starting == null ? BigDecimal.ZERO : starting;
        // Null becomes zero, which max() reports as uncapped.
        this.max = max == null ? BigDecimal.ZERO : max;
        this.payable = payable;
        this.baltop = baltop;
        // Stored as given and may be null. It is passed unchanged to NumberUtil.compact.
        this.compactFrom = compactFrom;
    }

    /** Returns the stable currency id. */
    public String id() {
        return id;
    }

    /** Returns the singular display name. */
    public String display() {
        return display;
    }

    /** Returns the plural display name. */
    public String plural() {
        return plural;
    }

    /** Returns the configured symbol, possibly blank. */
    public String symbol() {
        return symbol;
    }

    /** Returns the currency color as a MiniMessage-compatible value. */
    public String color() {
        return color;
    }

    /** Returns the maximum number of stored decimal places. */
    public int decimals() {
        return decimals;
    }

    /** Returns the starting balance for first joins. */
    public BigDecimal starting() {
        return starting;
    }

    /** Returns the maximum balance, or zero when uncapped. */
    public BigDecimal max() {
        return max;
    }

    /** Returns whether players can pay this currency. */
    public boolean payable() {
        return payable;
    }

    /** Returns whether this currency appears in baltop. */
    public boolean inBaltop() {
        return baltop;
    }

    /** Rounds an amount to this currency's maximum stored precision. */
    public BigDecimal round(BigDecimal amount) {
        return NumberUtil.money(amount, decimals);
    }

    /** Formats an amount with compact display rules, symbol, and rounding. */
    public String format(BigDecimal amount, Locale locale) {
        // Rounded first, so the shown digits never exceed the stored precision.
        String n = NumberUtil.compact(round(amount), decimals, locale, compactFrom);
        // A blank or null symbol is omitted. Otherwise it follows after one space, as in "<number>
        // $".
        return n + (symbol == null || symbol.isBlank() ? "" : " " + symbol);
    }

    /** Formats an amount and wraps it in this currency's MiniMessage color tag. */
    public String formatColored(BigDecimal amount, Locale locale) {
        String text = format(amount, locale);
        // With color #FFD54F the result is "<color:#FFD54F>text</color>". A blank color leaves the
        // text plain.
        return color == null || color.isBlank() ? text : "<color:" + color + ">" + text + "</color>";
    }
}
