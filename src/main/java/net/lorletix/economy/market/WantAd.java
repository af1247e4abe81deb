package net.lorletix.economy.market;

import java.math.BigDecimal;

import net.lorletix.economy.core.util.Items;

import org.bukkit.inventory.ItemStack;

/**
 * A want ad: a <em>buyer</em> offers to pay a fixed unit price for a quantity
 * of an item. The mirror image of a listing.
 */
public final class WantAd {

    /**
     * OPEN is the only state open() accepts; FILLED, CANCELLED and EXPIRED are set from outside
     * through state(State).
     */
    public enum State { OPEN, FILLED, CANCELLED, EXPIRED }

    private final long id;
    private final String owner;
    private final String ownerName;
    private final ItemStack item;
    /** Key of {@link #item}, compared against {@code Items.key} of offered stacks. */
    private final String itemKey;
    private final BigDecimal unitPrice;
    private final String currency;
    private final int wanted;
    private int filled;
    private final long createdAt;
    private final long expiresAt;
    private State state;

    public WantAd(long id, String owner, String ownerName, ItemStack item, String itemKey,
                  BigDecimal unitPrice, String currency, int wanted, int filled,
                  long createdAt, long expiresAt, State state) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.item = item;
        this.itemKey = itemKey;
        this.unitPrice = unitPrice;
        this.currency = currency;
        this.wanted = wanted;
        this.filled = filled;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.state = state;
    }

    public long id() { return id; }
    public String owner() { return owner; }
    /**
     * A null stored name reads as "?", so callers can put this into messages without a null check.
     */
    public String ownerName() { return ownerName == null ? "?" : ownerName; }
    public ItemStack item() { return item; }
    public String itemKey() { return itemKey; }
    public BigDecimal unitPrice() { return unitPrice; }
    public String currency() { return currency; }
    public int wanted() { return wanted; }
    public int filled() { return filled; }
    /**
     * This only stores the count and never changes state; whoever fills the ad sets FILLED itself.
     */
    public void filled(int value) { this.filled = value; }
    /**
     * Clamped at zero, so overfilling never gives a negative count. Wanted 64 with 16 filled
     * leaves 48, and at a unit price of 2.50 remainingValue() is 120.00.
     */
    public int remaining() { return Math.max(0, wanted - filled); }
    /** Value of the quantity still wanted, at the unit price. */
    public BigDecimal remainingValue() { return unitPrice.multiply(BigDecimal.valueOf(remaining())); }
    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public long millisLeft() { return Math.max(0, expiresAt - System.currentTimeMillis()); }
    /**
     * The check is inclusive, so the ad counts as expired from the exact millisecond of expiresAt.
     */
    public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    public State state() { return state; }
    public void state(State state) { this.state = state; }

    /**
     * This looks only at state and remaining quantity, not at the clock, so an OPEN ad past
     * expiresAt still reports open.
     */
    public boolean open() { return state == State.OPEN && remaining() > 0; }

    /** Whether {@code candidate} is the exact item this ad pays for. */
    public boolean matches(ItemStack candidate) {
        // The cheap material check runs first, and Items.key is only computed for stacks of the
        // same type; null is never a match.
        return candidate != null
                && candidate.getType() == item.getType()
                && Items.key(candidate).equals(itemKey);
    }

    /** Short name, for menus and lines: "Diamond Sword". */
    public String display() {
        return Items.name(item);
    }
}
