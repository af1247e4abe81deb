/*
 * Carries the details of an executed asset trade to listeners as a synchronous event, because the
 * constructor uses Event's no-argument form. All state is fixed at construction. The UUID is read
 * from the player at that point, so uuid() is null whenever the player was null.
 */
package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a buy or sell executed on an asset. Nothing cancels — the trade
 * is done before listeners see it.
 */
public class AssetTradeEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this one list is shared by
     * every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;          // may be null
    private final java.util.UUID uuid;
    private final String assetId;
    private final String symbol;
    private final String kind;
    private final boolean buy;
    private final BigDecimal units;
    private final BigDecimal price;
    /** Total amount of the trade. */
    private final BigDecimal total;
    private final BigDecimal fee;
    /** Realized profit of the trade. */
    private final BigDecimal profit;
    private final String currency;

    public AssetTradeEvent(Player player, String assetId, String symbol, String kind, boolean buy,
                            BigDecimal units, BigDecimal price, BigDecimal total, BigDecimal fee,
                            BigDecimal profit, String currency) {
        this.player = player;
        this.uuid = player == null ? null : player.getUniqueId();
        this.assetId = assetId; this.symbol = symbol; this.kind = kind; this.buy = buy;
        this.units = units; this.price = price; this.total = total; this.fee = fee;
        this.profit = profit; this.currency = currency;
    }

    /** The trading player, or null. */
    public Player player() { return player; }
    public java.util.UUID uuid() { return uuid; }
    public String assetId() { return assetId; }
    public String symbol() { return symbol; }
    public String kind() { return kind; }
    public boolean buy() { return buy; }
    /**
     * Derived as the negation of buy, so exactly one of buy() and sell() is true for any event.
     */
    public boolean sell() { return !buy; }
    public BigDecimal units() { return units; }
    public BigDecimal price() { return price; }
    public BigDecimal total() { return total; }
    public BigDecimal fee() { return fee; }
    public BigDecimal profit() { return profit; }
    public String currency() { return currency; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
