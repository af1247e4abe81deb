package net.lorletix.economy.chestshop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.lorletix.economy.integration.HologramBridge;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * A single ChestShop, anchored to the chest block. Holds the shop's item, prices,
 * discount, owner, hologram and lifetime statistics, and exposes simple accessors.
 */
public final class ChestShop {

    /** Maximum discount a shop owner may set, as a whole-number percentage. */
    public static final int MAX_DISCOUNT = 90;

    /**
     * Field comments state the rules, while the constructor and setters enforce them. Null prices,
     * out-of-range discounts and bundles below 1 never reach a field.
     */
    private final long id;
    /** Owner UUID as a string. */
    private final String owner;
    private final String ownerName;
    private final String world;
    private final int x, y, z;

    /** The single item traded — always stored at amount 1. */
    private ItemStack item;
    /** Units delivered (or paid) per single player transaction. */
    private int bundle;
    private BigDecimal buyPrice;
    private BigDecimal sellPrice;
    /** Sale discount on the buy price, 0 to {@link #MAX_DISCOUNT} percent. */
    private int discount;
    /** Currency id of the shop. */
    private final String currency;
    /** True for an admin (server) shop. */
    private final boolean admin;

    /** Lifetime earnings. */
    private BigDecimal revenue;
    private long traded;
    private final long createdAt;

    private HologramBridge.Holo holo;

    public ChestShop(long id, String owner, String ownerName, String world, int x, int y, int z,
                     ItemStack item, int bundle, BigDecimal buyPrice, BigDecimal sellPrice, int discount,
                     String currency, boolean admin, BigDecimal revenue, long traded, long createdAt) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        // This goes through the setter so the stored template always has amount 1. A null or air
        // item is stored as null.
        item(item);
        // A bundle of 0 or less becomes 1, so a trade always moves at least one unit.
        this.bundle = Math.max(1, bundle);
        // A null price becomes zero, which sells() and buys() read as that side being off.
        this.buyPrice = buyPrice == null ? BigDecimal.ZERO : buyPrice;
        this.sellPrice = sellPrice == null ? BigDecimal.ZERO : sellPrice;
        // This goes through the setter so the clamp applies: 150 becomes 90 and -5 becomes 0.
        discount(discount);
        this.currency = currency;
        this.admin = admin;
        this.revenue = revenue == null ? BigDecimal.ZERO : revenue;
        this.traded = traded;
        this.createdAt = createdAt;
    }

    public long id() {
        return id;
    }

    public String owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public String worldName() {
        return world;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    /** A unique key for the block this shop is anchored to. */
    public String key() {
        return key(world, x, y, z);
    }

    public static String key(String world, int x, int y, int z) {
        // The key has the form "world:x:y:z", e.g. "world:10:64:-3". The world prefix keeps the
        // same coordinates in two worlds apart.
        return world + ':' + x + ':' + y + ':' + z;
    }

    public static String key(Location location) {
        // Block coordinates are used, so any point inside the block gives that block's key.
        return key(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Location location() {
        World bukkitWorld = Bukkit.getWorld(world);
        // This returns null while the named world isn't loaded, and callers must handle that.
        return bukkitWorld == null ? null : new Location(bukkitWorld, x, y, z);
    }

    public ItemStack item() {
        // A clone is returned, so callers cannot change the stored template or its amount.
        return item == null ? null : item.clone();
    }

    public void item(ItemStack value) {
        this.item = (value == null || value.getType().isAir()) ? null : normalized(value);
    }

    public boolean hasItem() {
        return item != null;
    }

    /** The item at the shop's bundle size — what the player buys/sells in one click. */
    public ItemStack bundleStack() {
        if (item == null) {
            return null;
        }
        ItemStack copy = item.clone();
        copy.setAmount(bundle);
        return copy;
    }

    public int bundle() {
        return bundle;
    }

    public void bundle(int value) {
        this.bundle = Math.max(1, value);
    }

    /** Raw listed buy price, before any discount. */
    public BigDecimal buyPrice() {
        return buyPrice;
    }

    public void buyPrice(BigDecimal value) {
        this.buyPrice = value == null ? BigDecimal.ZERO : value;
    }

    /** The price a buyer actually pays once the shop discount is applied. */
    public BigDecimal effectiveBuyPrice() {
        // With no discount, or a price of zero or less, the stored value comes back unchanged.
        if (discount <= 0 || buyPrice.signum() <= 0) {
            return buyPrice;
        }
        // For example, 12.50 at 15% gives 12.50 × 85 / 100 = 10.6250. The result always has scale
        // 4 and still needs currency rounding for display.
        return buyPrice
                .multiply(BigDecimal.valueOf(100 - discount))
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }

    public BigDecimal sellPrice() {
        return sellPrice;
    }

    public void sellPrice(BigDecimal value) {
        this.sellPrice = value == null ? BigDecimal.ZERO : value;
    }

    /** The buy discount as a whole-number percentage (0 = none). */
    public int discount() {
        return discount;
    }

    /** Set the buy discount percentage, clamped to 0–{@link #MAX_DISCOUNT}. */
    public void discount(int percent) {
        this.discount = Math.max(0, Math.min(MAX_DISCOUNT, percent));
    }

    public boolean sells() {
        // This is true when the shop has a positive buy price, which is what players pay.
        return buyPrice != null && buyPrice.signum() > 0;
    }

    public boolean buys() {
        return sellPrice != null && sellPrice.signum() > 0;
    }

    /** True once the shop has a price and an item, so it can actually trade. */
    public boolean configured() {
        // An item alone is not enough; at least one side needs a price above zero.
        return item != null && (sells() || buys());
    }

    public String currency() {
        return currency;
    }

    public boolean admin() {
        return admin;
    }

    public BigDecimal revenue() {
        return revenue;
    }

    public void addRevenue(BigDecimal amount) {
        // Revenue never resets here and only accumulates.
        this.revenue = this.revenue.add(amount);
    }

    public long traded() {
        return traded;
    }

    public void addTraded(long amount) {
        this.traded += amount;
    }

    public long createdAt() {
        return createdAt;
    }

    public HologramBridge.Holo holo() {
        return holo;
    }

    public void holo(HologramBridge.Holo value) {
        this.holo = value;
    }

    /** True if the given player owns this shop. */
    public boolean isOwner(UUID uuid) {
        // Ownership compares the UUID's string form with the stored owner, and a null UUID is
        // never an owner.
        return uuid != null && uuid.toString().equals(owner);
    }

    /** A copy of {@code value} normalised to a one-item template — amount 1, everything else kept. */
    private static ItemStack normalized(ItemStack value) {
        ItemStack copy = value.clone();
        copy.setAmount(1);
        return copy;
    }
}
