/*
 * Holds the state of one displayed item in a plot: a fixed world position and facing, a
 * single-item template, a bundle size, buy and sell prices, a currency, and running stock, sales
 * and revenue totals. The constructor and setters clamp their input: bundle is at least one, stock
 * is at least zero, and null prices or revenue become ZERO. sells() and buys() then derive "for
 * sale" and "buying" from the sign of those prices. The template getter and setter copy the stack,
 * while the hologram handle is only stored and returned.
 */
package net.lorletix.economy.district;

import java.math.BigDecimal;

import net.lorletix.economy.integration.HologramBridge;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** One item on display inside a plot. */
public final class Showcase {

    private final long id;
    private final String plotId;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;

    private ItemStack item;                  // template; never mutated, always cloned out
    private int bundle;                      // items per purchase/sale

    private BigDecimal buyPrice;             // visitors pay this; ZERO = not for sale
    private BigDecimal sellPrice;             // visitors receive this; ZERO = not buying

    private final String currency;
    private int stock;
    private long sold;
    private BigDecimal revenue;

    private net.lorletix.economy.integration.HologramBridge.Holo holo;

    /**
     * Takes values as they were stored, keeping the passed item as is: it is neither cloned nor
     * reset to amount one, unlike item(ItemStack). A bundle of 0 or -3 becomes 1, and a stock of
     * -5 becomes 0.
     */
    public Showcase(long id, String plotId, String world, double x, double y, double z, float yaw,
                    ItemStack item, int bundle, BigDecimal buyPrice, BigDecimal sellPrice, String currency,
                    int stock, long sold, BigDecimal revenue) {
        this.id = id;
        this.plotId = plotId;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.item = item;
        this.bundle = Math.max(1, bundle);
        this.buyPrice = buyPrice == null ? BigDecimal.ZERO : buyPrice;
        this.sellPrice = sellPrice == null ? BigDecimal.ZERO : sellPrice;
        this.currency = currency;
        this.stock = Math.max(0, stock);
        this.sold = sold;
        this.revenue = revenue == null ? BigDecimal.ZERO : revenue;
    }

    public long id() { return id; }

    public String plotId() { return plotId; }

    /**
     * Returns null when no world with the stored name is loaded, so callers must check; pitch is
     * always 0.
     */
    public Location location() {
        World w = Bukkit.getWorld(world);
        return w == null ? null : new Location(w, x, y, z, yaw, 0f);
    }

    public String worldName() { return world; }

    public double x() { return x; }

    public double y() { return y; }

    public double z() { return z; }

    public float yaw() { return yaw; }

    public ItemStack item() { return item.clone(); }

    /**
     * Clones first and then forces amount 1, so holding a stack of 64 still stores a one-item
     * template; the bundle size is kept separately.
     */
    public void item(ItemStack stack) {
        this.item = stack.clone();
        this.item.setAmount(1);
    }

    /** The item as it's handed out — a stack of {@link #bundle()} items. */
    public ItemStack bundleStack() {
        // With bundle 16 this returns a fresh copy of the template with amount 16, so callers can
        // hand it out without touching the template.
        ItemStack stack = item.clone();
        stack.setAmount(bundle);
        return stack;
    }

    public int bundle() { return bundle; }

    public void bundle(int bundle) { this.bundle = Math.max(1, bundle); }

    /** What a visitor pays. ZERO = not for sale. */
    public BigDecimal buyPrice() { return buyPrice; }

    public void buyPrice(BigDecimal price) { this.buyPrice = price == null ? BigDecimal.ZERO : price; }

    /** What a visitor receives for selling. ZERO = the shop isn't buying this item. */
    public BigDecimal sellPrice() { return sellPrice; }

    public void sellPrice(BigDecimal price) { this.sellPrice = price == null ? BigDecimal.ZERO : price; }

    /**
     * signum() > 0 means a negative price counts as "not for sale", just like ZERO.
     */
    public boolean sells() { return buyPrice.signum() > 0; }

    public boolean buys() { return sellPrice.signum() > 0; }

    public String currency() { return currency; }

    /** Items left to sell. */
    public int stock() { return stock; }

    public void stock(int stock) { this.stock = Math.max(0, stock); }

    /**
     * Clamped after adding: with stock 3, addStock(-5) leaves 0 rather than -2.
     */
    public void addStock(int amount) { this.stock = Math.max(0, this.stock + amount); }

    public long sold() { return sold; }

    /**
     * Unlike stock, this counter and revenue have no clamp and take whatever delta is passed.
     */
    public void addSold(long units) { this.sold += units; }

    public BigDecimal revenue() { return revenue; }

    public void addRevenue(BigDecimal amount) { this.revenue = this.revenue.add(amount); }

    public HologramBridge.Holo holo() { return holo; }

    public void holo(HologramBridge.Holo holo) { this.holo = holo; }
}
