/*
 * Hands one player-to-player market purchase to listeners, who can mark it cancelled. The buyer is
 * an online Player, while the seller is typed as OfflinePlayer and so may be offline. Every trade
 * field is final after construction.
 */
package net.lorletix.economy.api.event;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired for a player↔player market trade: auctions, chest shops and
 * showcases. Cancellable.
 */
public class MarketTradeEvent extends Event implements Cancellable {

    /** Which market produced the trade. */
    public enum Source { AUCTION, CHEST_SHOP, SHOWCASE }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Source source;
    private final Player buyer;
    private final OfflinePlayer seller;
    private final ItemStack item;
    private final int amount;
    private final BigDecimal price;
    private final String currency;
    /**
     * Starts false; each setCancelled call overwrites it, so the last listener to set it decides
     * what isCancelled returns.
     */
    private boolean cancelled;

    public MarketTradeEvent(Source source, Player buyer, OfflinePlayer seller,
                             ItemStack item, int amount, BigDecimal price, String currency) {
        this.source = source;
        this.buyer = buyer; this.seller = seller;
        this.item = item; this.amount = amount;
        this.price = price; this.currency = currency;
    }

    public Source source() { return source; }
    public Player buyer() { return buyer; }
    public OfflinePlayer seller() { return seller; }
    public ItemStack item() { return item; }
    public int amount() { return amount; }
    public BigDecimal price() { return price; }
    public String currency() { return currency; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
