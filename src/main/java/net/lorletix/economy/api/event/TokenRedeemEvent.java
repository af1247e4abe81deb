/*
 * Carries the redeemer's UUID, the token id, the amount and the item count, all fixed at
 * construction. The event has no cancellation flag, so a listener can read it but cannot stop the
 * redemption.
 */
package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a token has been redeemed by a player. Observational: the
 * redeem has already happened.
 */
public class TokenRedeemEvent extends Event {

    /**
     * Bukkit reaches this shared list through the static getHandlerList when registering
     * listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String token;
    private final BigDecimal amount;
    private final int count;

    public TokenRedeemEvent(UUID player, String token, BigDecimal amount, int count) {
        this.player = player; this.token = token; this.amount = amount; this.count = count;
    }

    public UUID player() { return player; }
    public String token() { return token; }
    public BigDecimal amount() { return amount; }
    public int count() { return count; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
