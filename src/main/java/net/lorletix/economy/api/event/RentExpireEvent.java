package net.lorletix.economy.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a rent plot expires: it is either closed or released.
 */
public class RentExpireEvent extends Event {

    /** What happened to the plot. */
    public enum Phase {
        /**
         * CLOSED and RELEASED are the only two outcomes of an expiry.
         */
        CLOSED,
        RELEASED
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final String plotId;
    private final String owner;
    private final Phase phase;

    public RentExpireEvent(boolean async, String plotId, String owner, Phase phase) {
        // The async flag must match the firing thread, or Bukkit rejects the call.
        super(async);
        this.plotId = plotId;
        this.owner = owner;
        this.phase = phase;
    }

    public String plotId() { return plotId; }

    /** The plot's owner. */
    public String owner() { return owner; }

    public Phase phase() { return phase; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
