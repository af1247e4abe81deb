/*
 * Models a buyer's free-form offer on a listing, linked by listingId. Amount, currency and message
 * are fixed; expiry and state can change. Expiry is measured against the system clock, while open
 * depends only on the OPEN state, not on whether the time has passed.
 */
package net.lorletix.economy.market;

import java.math.BigDecimal;

/**
 * Offerta libera su una vendita in corso.
 */
public final class Offer {

    public enum State { OPEN, ACCEPTED, REFUSED, EXPIRED, WITHDRAWN }

    private final long id;
    private final long listingId;
    private final String buyer;
    private final String buyerName;
    private final BigDecimal amount;
    private final String currency;
    private final String message;
    private final long createdAt;
    private long expiresAt;
    private State state;

    public Offer(long id, long listingId, String buyer, String buyerName, BigDecimal amount,
                 String currency, String message, long createdAt, long expiresAt, State state) {
        this.id = id;
        this.listingId = listingId;
        this.buyer = buyer;
        this.buyerName = buyerName;
        this.amount = amount;
        this.currency = currency;
        this.message = message;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.state = state;
    }

    public long id() { return id; }
    public long listingId() { return listingId; }
    public String buyer() { return buyer; }
    /**
     * A null buyer name is returned as "?".
     */
    public String buyerName() { return buyerName == null ? "?" : buyerName; }
    public BigDecimal amount() { return amount; }
    public String currency() { return currency; }
    public String message() { return message; }
    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public void expiresAt(long expiresAt) { this.expiresAt = expiresAt; }
    /**
     * Clamped at zero once the expiry has passed.
     */
    public long millisLeft() { return Math.max(0L, expiresAt - System.currentTimeMillis()); }
    /**
     * Checks only the clock; the state is not changed here, so an expired offer stays OPEN until
     * something sets it.
     */
    public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    public State state() { return state; }
    public void state(State state) { this.state = state; }
    public boolean open() { return state == State.OPEN; }
}
