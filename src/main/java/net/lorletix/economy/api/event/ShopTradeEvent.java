/*
 * Hands one system-shop buy or sell to listeners, who may cancel it or replace its price. The
 * price and the cancelled flag are the only fields that can change after construction.
 */
package net.lorletix.economy.api.event;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired for a system-shop transaction. Cancel to block it. {@link #price} may
 * be adjusted via {@link #price(BigDecimal)}; null or negative values are ignored.
 */
public class ShopTradeEvent extends Event implements Cancellable {

    /** What the player does. */
    public enum Action { BUY, SELL }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Action action;
    private final String entryId;
    private final ItemStack item;
    private final int amount;
    /**
     * Written by the constructor and then only through price(BigDecimal), which filters what it
     * accepts.
     */
    private BigDecimal price;
    private final String currency;
    /**
     * Starts false; each setCancelled call overwrites the previous value.
     */
    private boolean cancelled;

    public ShopTradeEvent(Player player, Action action, String entryId, ItemStack item,
                          int amount, BigDecimal price, String currency) {
        this.player = player;
        this.action = action;
        this.entryId = entryId; this.item = item; this.amount = amount;
        this.price = price; this.currency = currency;
    }

    public Player player() { return player; }
    public Action action() { return action; }
    public String entryId() { return entryId; }
    public ItemStack item() { return item; }
    public int amount() { return amount; }
    public BigDecimal price() { return price; }
    /**
     * signum() >= 0 admits zero, so price(BigDecimal.ZERO) makes the trade free, while price(new
     * BigDecimal("-1")) leaves the earlier price in place.
     */
    public void price(BigDecimal value) { if (value != null && value.signum() >= 0) this.price = value; }
    public String currency() { return currency; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
