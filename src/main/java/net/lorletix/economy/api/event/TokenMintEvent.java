package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after tokens have been minted for a player. Purely observational.
 */
public class TokenMintEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String token;
    private final BigDecimal amount;
    /** Number of token items involved. */
    private final int count;
    /**
     * Separates physical item creation from a balance credit, since both fire this event.
     */
    private final boolean created;

    /**
     * Synchronous event, so it must be fired from the main server thread.
     */
    public TokenMintEvent(UUID player, String token, BigDecimal amount, int count, boolean created) {
        this.player = player; this.token = token; this.amount = amount;
        this.count = count; this.created = created;
    }

    public UUID player() { return player; }
    public String token() { return token; }
    public BigDecimal amount() { return amount; }
    public int count() { return count; }
    /** True when physical items were created, false for a balance credit. */
    public boolean created() { return created; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
