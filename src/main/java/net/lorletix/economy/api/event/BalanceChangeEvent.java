package net.lorletix.economy.api.event;

import java.math.BigDecimal;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a balance changes. Informational only. {@code owner} is the
 * account id; {@code type} is the
 * {@link net.lorletix.economy.economy.TxType TxType} name.
 */
public class BalanceChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String owner;
    private final String currency;
    private final BigDecimal before;
    private final BigDecimal after;
    private final String type;
    private final String reason;

    public BalanceChangeEvent(boolean async, String owner, String currency,
                               BigDecimal before, BigDecimal after, String type, String reason) {
        // The async flag must match the thread that fires the event, or Bukkit rejects the call.
        super(async);
        this.owner = owner; this.currency = currency;
        this.before = before; this.after = after;
        this.type = type; this.reason = reason;
    }

    public String owner() { return owner; }
    public String currency() { return currency; }
    public BigDecimal before() { return before; }
    public BigDecimal after() { return after; }
    /**
     * Result is after minus before, e.g. 100 before and 75 after gives -25. Both values must be
     * non-null.
     */
    public BigDecimal delta() { return after.subtract(before); }
    /** The {@code TxType} name (e.g. DEPOSIT, PAY) of the operation. */
    public String type() { return type; }
    public String reason() { return reason; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
