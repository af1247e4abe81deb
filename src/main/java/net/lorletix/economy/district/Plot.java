package net.lorletix.economy.district;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A rentable cuboid in the district, one row of the plots table. */
public final class Plot {

    /** The names are stored in the state column. */
    public enum State { FREE, RENTED, EXPIRED }

    private final String id;
    private final String display;
    private final String world;
    private final String regionId;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final String currency;

    // Read by save() on an async thread, hence volatile.
    private volatile String tier;
    private volatile BigDecimal rent;
    private volatile int periodHours;
    private volatile int maxShowcases;
    private volatile State state;

    private volatile int doorX;
    private volatile int doorY;
    private volatile int doorZ;
    private volatile Double spawnX;
    private volatile Double spawnY;
    private volatile Double spawnZ;
    private volatile Float spawnYaw;

    private volatile String owner;
    private volatile String ownerName;
    private volatile String shopName;
    /** Staff UUIDs, owner not included; duplicates are harmless. */
    private final Set<String> staff = new CopyOnWriteArraySet<>();
    private volatile boolean autoRenew = true;
    private volatile Long rentedAt;
    private volatile Long expiresAt;
    private volatile BigDecimal revenue = BigDecimal.ZERO;

    /** The corners may come in any order (two wand clicks); they are sorted per axis. */
    public Plot(String id, String display, String world, String regionId,
                int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                String tier, BigDecimal rent, String currency, int periodHours, int maxShowcases, State state) {
        this.id = id.toLowerCase(Locale.ROOT);
        this.display = display == null ? id : display;
        this.world = world;
        this.regionId = regionId;
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
        this.tier = tier;
        rent(rent);
        this.currency = currency;
        this.periodHours = periodHours;
        this.maxShowcases = maxShowcases;
        this.state = state == null ? State.FREE : state;
    }

    public String id() { return id; }

    public String display() { return display; }

    public String worldName() { return world; }

    public String regionId() { return regionId; }

    public int minX() { return minX; }

    public int minY() { return minY; }

    public int minZ() { return minZ; }

    public int maxX() { return maxX; }

    public int maxY() { return maxY; }

    public int maxZ() { return maxZ; }

    /** Block coordinates, bounds inclusive. */
    public boolean contains(Location loc) {
        if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(world)) {
            return false;
        }
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** "dx x dy x dz" in blocks, e.g. 16x10x16. */
    public String size() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    public String tier() { return tier; }

    public void tier(String tier) { this.tier = tier; }

    public BigDecimal rent() { return rent; }

    public void rent(BigDecimal rent) { this.rent = rent == null ? BigDecimal.ZERO : rent; }

    /** The currency the plot was created with; used for display only. */
    public String currency() { return currency; }

    public int periodHours() { return periodHours; }

    public void periodHours(int hours) { this.periodHours = hours; }

    public int maxShowcases() { return maxShowcases; }

    public void maxShowcases(int max) { this.maxShowcases = max; }

    public State state() { return state; }

    public void state(State state) { this.state = state; }

    public boolean free() { return state == State.FREE; }

    /** EXPIRED is not rented. */
    public boolean rented() { return state == State.RENTED; }

    public String owner() { return owner; }

    public String ownerName() { return ownerName; }

    public void owner(String uuid, String name) {
        this.owner = uuid;
        this.ownerName = name;
    }

    public boolean isOwner(UUID who) { return who != null && who.toString().equals(owner); }

    /** The owner counts as staff. */
    public boolean isStaff(UUID who) { return isOwner(who) || (who != null && staff.contains(who.toString())); }

    /** Live and mutable. */
    public Set<String> staff() { return staff; }

    public String shopName() { return shopName; }

    public void shopName(String name) { this.shopName = name; }

    public boolean autoRenew() { return autoRenew; }

    public void autoRenew(boolean on) { this.autoRenew = on; }

    /** Null when never rented. */
    public Long rentedAt() { return rentedAt; }

    public void rentedAt(Long at) { this.rentedAt = at; }

    /** Null when no term is running. */
    public Long expiresAt() { return expiresAt; }

    public void expiresAt(Long at) { this.expiresAt = at; }

    /** Time left in the term, 0 when none or past. */
    public long millisLeft() {
        Long end = expiresAt;
        return end == null ? 0L : Math.max(0L, end - System.currentTimeMillis());
    }

    public BigDecimal revenue() { return revenue; }

    public void revenue(BigDecimal revenue) { this.revenue = revenue == null ? BigDecimal.ZERO : revenue; }

    public void addRevenue(BigDecimal amount) { this.revenue = this.revenue.add(amount); }

    public void door(int x, int y, int z) {
        this.doorX = x;
        this.doorY = y;
        this.doorZ = z;
    }

    public int doorX() { return doorX; }

    public int doorY() { return doorY; }

    public int doorZ() { return doorZ; }

    /**
     * The door block, or null when none is set or the world isn't loaded. New plots are stored
     * with a door at 0,0,0, which therefore means "no door".
     */
    public Location door() {
        World w = Bukkit.getWorld(world);
        if (w == null || (doorX == 0 && doorY == 0 && doorZ == 0)) {
            return null;
        }
        return new Location(w, doorX, doorY, doorZ);
    }

    public void spawn(double x, double y, double z, float yaw) {
        this.spawnX = x;
        this.spawnY = y;
        this.spawnZ = z;
        this.spawnYaw = yaw;
    }

    /** Keeps position and facing; the world is always the plot's own. */
    public void spawn(Location loc) { spawn(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw()); }

    /** Null when no spawn is set, like the others below. */
    public Double spawnX() { return spawnX; }

    public Double spawnY() { return spawnY; }

    public Double spawnZ() { return spawnZ; }

    public Float spawnYaw() { return spawnYaw; }

    /**
     * The spawn if set, else in front of the door, else the centre of the floor. Null when the
     * world isn't loaded.
     */
    public Location visitLocation() {
        World w = Bukkit.getWorld(world);
        if (w == null) {
            return null;
        }
        Double x = spawnX;
        if (x != null) {
            return new Location(w, x, spawnY, spawnZ, spawnYaw == null ? 0f : spawnYaw, 0f);
        }
        Location door = door();
        if (door != null) {
            return door.add(0.5, 0, 0.5);
        }
        return new Location(w, (minX + maxX + 1) / 2.0, minY, (minZ + maxZ + 1) / 2.0);
    }
}
