/*
 * Runs the district economy: rentable plots, item showcases inside them, and the money moving
 * between customers, owners and an optional system account. load pulls plot and showcase rows into
 * two concurrent in-memory maps after reload has read district.yml into settings and tiers. Every
 * later method changes those maps and the Plot or Showcase objects first, then writes them back
 * through mostly async database updates. Trades move money through core.economy() and items
 * through player inventories, undoing earlier steps when a later one fails. Hologram work goes
 * through the scheduler's region and entity hooks, and startTasks must run after load so
 * RentService sees the plots.
 */
package net.lorletix.economy.district;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.MarketTradeEvent;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.integration.HologramBridge;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * District engine: plots (cuboid regions owned by players), showcase shops whose
 * stock is real items, and commission + owner notifications per trade.
 * Expiry/grace lifecycle is in {@link RentService}.
 */
public final class DistrictService {

    /**
     * A rentable plot tier.
     */
    public record Tier(String id, String display, BigDecimal rent, int periodHours, int maxShowcases,
        Material icon, List<String> perks) {
    }

    private final EconomyCore core;
    /**
     * Keyed by plot id. Lookups through plot(String) lowercase their argument, and createPlot
     * stores lowercase ids.
     */
    private final Map<String, Plot> plots = new ConcurrentHashMap<>();
    /**
     * Keyed by the database row id that the showcase insert returns.
     */
    private final Map<Long, Showcase> showcases = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered, so createPlot's fallback picks the first tier in config order. reload
     * clears and refills it.
     */
    private final Map<String, Tier> tiers = new LinkedHashMap<>();
    /**
     * Per admin, a two-slot array: index 0 holds the first corner and index 1 the second.
     * createPlot reads it and does not clear it.
     */
    private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();
    private final RentService rents;

    private boolean enabled = true;
    private String currencyId = "coins";
    /**
     * Three days: 3 * 86,400,000 = 259,200,000 ms.
     */
    private long gracePeriodMillis = 3 * 86_400_000L;
    /**
     * reload clamps this to 0..100.
     */
    private double commissionPercent = 5.0;
    private String rentAccount = "server";
    private BigDecimal confirmAbove = BigDecimal.valueOf(5000);
    /**
     * Base plot limit. limitOf can raise it per player but never lowers it.
     */
    private int maxPlotsPerPlayer = 2;
    private boolean holograms = true;

    public DistrictService(EconomyCore core) {
        this.core = core;
        // RentService gets this instance so its lifecycle code can call back into the plots and
        // settings here.
        this.rents = new RentService(core, this);
    }

    public void load() {
        // Settings are read first so the holograms flag and tiers are current before rows are
        // loaded.
        reload();
        // Both maps are emptied so a repeated load does not keep rows that were deleted from the
        // database.
        plots.clear();
        showcases.clear();
        Database db = core.database();
        // The column indexes used below depend on this exact SELECT order: changing the list means
        // renumbering every getter.
        db.query("SELECT id, display, world, region_id, min_x, min_y, min_z, max_x, max_y, max_z,"
                + " door_x, door_y, door_z, spawn_x, spawn_y, spawn_z, spawn_yaw, tier, rent, currency,"
                + " period_hours, max_showcases, owner, owner_name, shop_name, staff, auto_renew, rented_at,"
                + " expires_at, revenue, state FROM " + db.tPlots, rs -> {
            // Takes columns 1 to 10 and 18 to 22 plus state (31). Enum.valueOf throws on a state
            // name the enum lacks or on NULL, which aborts loading.
            Plot plot = new Plot(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), rs.getInt(9), rs.getInt(10),
                rs.getString(18), rs.getBigDecimal(19), rs.getString(20), rs.getInt(21), rs.getInt(22),
                Plot.State.valueOf(rs.getString(31)));
            plot.door(rs.getInt(11), rs.getInt(12), rs.getInt(13));
            // getObject detects SQL NULL, because JDBC getDouble returns 0 for NULL and would put
            // the spawn at 0,0,0.
            Object spawnX = rs.getObject(14);
            if (spawnX != null) {
                plot.spawn(rs.getDouble(14), rs.getDouble(15), rs.getDouble(16), rs.getFloat(17));
            }
            plot.owner(rs.getString(23), rs.getString(24));
            plot.shopName(rs.getString(25));
            String staff = rs.getString(26);
            // Staff is one comma-separated string of UUIDs. For "a, ,b" the blank entry is skipped
            // and the others are trimmed, giving a and b.
            if (staff != null && !staff.isBlank()) {
                for (String uuid : staff.split(",")) {
                    if (!uuid.isBlank()) {
                        plot.staff().add(uuid.trim());
                    }
                }
            }
            // auto_renew is stored as 1 or 0.
            plot.autoRenew(rs.getInt(27) == 1);
            // Same NULL check as the spawn: getLong would return 0, which reads as a timestamp at
            // the epoch.
            Object rentedAt = rs.getObject(28);
            if (rentedAt != null) {
                plot.rentedAt(rs.getLong(28));
            }
            Object expiresAt = rs.getObject(29);
            if (expiresAt != null) {
                plot.expiresAt(rs.getLong(29));
            }
            plot.revenue(rs.getBigDecimal(30));
            plots.put(plot.id(), plot);
            // The callback's return value is not used. Rows only populate the map.
            return null;
        });
        db.query("SELECT id, plot_id, world, x, y, z, yaw, item, bundle, buy_price, sell_price, currency,"
                + " stock, sold, revenue FROM " + db.tShowcases, rs -> {
            ItemStack item = Items.decode(rs.getString(8));
            // A showcase whose stored item cannot be decoded stays in the database but is not
            // loaded, so it cannot trade or be removed through this service.
            if (item == null) {
                return null;
            }
            Showcase showcase = new Showcase(rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getDouble(4), rs.getDouble(5), rs.getDouble(6), rs.getFloat(7), item,
                rs.getInt(9), rs.getBigDecimal(10), rs.getBigDecimal(11), rs.getString(12),
                rs.getInt(13), rs.getLong(14), rs.getBigDecimal(15));
            showcases.put(showcase.id(), showcase);
            return null;
        });
        core.logger().info("District: " + plots.size() + " plots, " + showcases.size() + " showcases.");
        if (holograms) {
            // Holograms are spawned later through the scheduler rather than during load.
            core.scheduler().globalLater(this::respawnHolograms, 60L);
        }
    }

    public void reload() {
        ConfigFile cfg = core.configs().get("district.yml");
        // Tiers are cleared before the null check, so a missing district.yml leaves no tiers and
        // createPlot then returns NO_TIER. The other settings keep their previous values.
        tiers.clear();
        if (cfg == null) {
            return;
        }
        enabled = cfg.getBool("district.enabled", true);
        currencyId = cfg.getString("district.currency", core.currencies().defaultId());
        gracePeriodMillis = cfg.getMillis("district.grace-period", 3 * 86_400_000L);
        // Example: 150 becomes 100 and -3 becomes 0.
        commissionPercent = Math.max(0.0, Math.min(100.0, cfg.getDouble("district.commission-percent", 5.0)));
        rentAccount = cfg.getString("district.rent-account", "server");
        confirmAbove = cfg.getDecimal("district.confirm-purchase-above", BigDecimal.valueOf(5000));
        maxPlotsPerPlayer = cfg.getInt("district.max-plots-per-player", 2, 1, 100);
        holograms = cfg.getBool("district.holograms", true);
        ConfigurationSection section = cfg.section("tiers");
        if (section == null) {
            return;
        }
        // Tier ids are lowercased, so two keys that differ only in case collide and the later one
        // wins.
        for (String id : section.getKeys(false)) {
            String path = "tiers." + id + ".";
            // Defaults to 30 days, which is 720 hours.
            Duration period = cfg.getDuration(path + "period", Duration.ofDays(30));
            tiers.put(id.toLowerCase(Locale.ROOT), new Tier(id.toLowerCase(Locale.ROOT),
                cfg.getString(path + "display", id),
                cfg.getDecimal(path + "rent", BigDecimal.valueOf(1000)),
                (int) Math.max(1, period.toHours()),
                cfg.getInt(path + "max-showcases", 8, 0, 64),
                cfg.getMaterial(path + "icon", Material.OAK_DOOR),
                cfg.getStringList(path + "perks")));
        }
    }

    /** Starts the rent-lifecycle ticker (primary only). */
    public void startTasks() {
        // Only the instance that core.sync() reports as primary runs the rent lifecycle.
        if (core.sync().primary()) {
            rents.start();
        }
    }

    public void shutdown() {
        // On Folia this returns at once and removes no holograms. Elsewhere they are removed
        // directly on the calling thread.
        if (core.scheduler().isFolia()) {
            return;
        }
        for (Showcase showcase : showcases.values()) {
            if (showcase.holo() != null) {
                core.holograms().remove(showcase.holo());
            }
        }
    }

    // --- accessors ------------------------------------------------------

    public boolean enabled() {
        return enabled;
    }

    public RentService rents() {
        return rents;
    }

    public Currency currency() {
        return core.currencies().get(currencyId);
    }

    public long gracePeriodMillis() {
        return gracePeriodMillis;
    }

    public String rentAccount() {
        return rentAccount;
    }

    public BigDecimal confirmAbove() {
        return confirmAbove;
    }

    public Map<String, Tier> tiers() {
        return tiers;
    }

    public Tier tier(String id) {
        // Null-safe and case-insensitive.
        return id == null ? null : tiers.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Plot> plots() {
        return plots.values();
    }

    public Plot plot(String id) {
        // Null-safe and case-insensitive, matching the lowercase keys that createPlot writes.
        return id == null ? null : plots.get(id.toLowerCase(Locale.ROOT));
    }

    public int plotCount() {
        return plots.size();
    }

    public Plot plotAt(Location location) {
        if (location == null) {
            return null;
        }
        // Linear scan that returns the first match. If plots overlap, which one wins depends on
        // ConcurrentHashMap iteration order.
        for (Plot plot : plots.values()) {
            if (plot.contains(location)) {
                return plot;
            }
        }
        return null;
    }

    public List<Plot> plotsOf(String uuid) {
        List<Plot> result = new ArrayList<>();
        // Compares the owner's UUID string. The argument must not be null because equals is called
        // on it. Plots in any state are counted, including expired ones.
        for (Plot plot : plots.values()) {
            if (uuid.equals(plot.owner())) {
                result.add(plot);
            }
        }
        return result;
    }

    public List<Plot> freePlots() {
        List<Plot> result = new ArrayList<>();
        for (Plot plot : plots.values()) {
            // Filters on the plot's own free() check.
            if (plot.free()) {
                result.add(plot);
            }
        }
        return result;
    }

    /** Plot limit permission: shadoweconomy.district.limit.&lt;n&gt;. */
    public int limitOf(Player player) {
        // Takes the highest numeric suffix among granted limit nodes, never below the configured
        // base. With base 2 and nodes limit.5 and limit.3 the result is 5. A sole limit.1 leaves
        // 2.
        int best = maxPlotsPerPlayer;
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            // Nodes set to false are skipped, so a negated node grants nothing.
            if (!perm.getValue()) {
                continue;
            }
            String node = perm.getPermission();
            if (node.startsWith("shadoweconomy.district.limit.")) {
                try {
                    // Non-numeric suffixes throw and are skipped.
                    best = Math.max(best, Integer.parseInt(node.substring("shadoweconomy.district.limit.".length())));
                } catch (NumberFormatException ignored) {
                    // malformed node, ignore
                }
            }
        }
        return best;
    }

    // --- selection --------------------------------------------------------

    /** Remembers a marked corner for the admin's plot selection. */
    public void select(Player player, Location corner, boolean first) {
        // The array is created on the first mark. Later calls overwrite only the slot they name.
        Location[] selection = selections.computeIfAbsent(player.getUniqueId(), id -> new Location[2]);
        selection[first ? 0 : 1] = corner;
    }

    public Location[] selection(Player player) {
        // May return null, or an array with one slot still null.
        return selections.get(player.getUniqueId());
    }

    // --- plot lifecycle (admin) ------------------------------------------

    public enum Outcome {
        OK,
        DISABLED,
        EXISTS,
        NO_SELECTION,
        DIFFERENT_WORLDS,
        TOO_BIG,
        NOT_FOUND,
        NOT_FREE,
        NOT_YOURS,
        TOO_MANY,
        NOT_ENOUGH_MONEY,
        NO_TIER,
        LIMIT_SHOWCASES,
        ERROR
    }

    /** Creates a plot from the admin's selection, falling back to the first configured tier. */
    public Outcome createPlot(Player player, String id, String tierId) {
        if (!enabled) {
            return Outcome.DISABLED;
        }
        // Both id and display use the lowercased key.
        String key = id.toLowerCase(Locale.ROOT);
        if (plots.containsKey(key)) {
            return Outcome.EXISTS;
        }
        Location[] selection = selection(player);
        // Both corners are required. One marked corner gives NO_SELECTION.
        if (selection == null || selection[0] == null || selection[1] == null) {
            return Outcome.NO_SELECTION;
        }
        // Corners in different worlds cannot form one cuboid.
        if (!selection[0].getWorld().equals(selection[1].getWorld())) {
            return Outcome.DIFFERENT_WORLDS;
        }
        Tier tier = tier(tierId);
        // An unknown or null tier id falls back to the first configured tier. Only an empty tier
        // map gives NO_TIER.
        if (tier == null && !tiers.isEmpty()) {
            tier = tiers.values().iterator().next();
        }
        if (tier == null) {
            return Outcome.NO_TIER;
        }
        // The corners are passed in selection order as min and max. The region id starts null.
        Plot plot = new Plot(key, key, selection[0].getWorld().getName(), null,
            selection[0].getBlockX(), selection[0].getBlockY(), selection[0].getBlockZ(),
            selection[1].getBlockX(), selection[1].getBlockY(), selection[1].getBlockZ(),
            tier.id(), tier.rent(), currencyId, tier.periodHours(), tier.maxShowcases(), Plot.State.FREE);
        Database db = core.database();
        // The insert runs synchronously on the calling thread, with the door at 0,0,0, auto_renew
        // 1, revenue 0 and state FREE.
        int inserted = db.update("INSERT INTO " + db.tPlots
            + " (id, display, world, region_id, min_x, min_y, min_z, max_x, max_y, max_z,"
            + " door_x, door_y, door_z, tier, rent, currency, period_hours, max_showcases,"
            + " auto_renew, revenue, state) VALUES"
            + " (?, ?, ?, NULL, ?, ?, ?, ?, ?, ?, 0, 0, 0, ?, ?, ?, ?, ?, 1, 0, 'FREE')",
            plot.id(), plot.display(), plot.worldName(),
            plot.minX(), plot.minY(), plot.minZ(), plot.maxX(), plot.maxY(), plot.maxZ(),
            plot.tier(), plot.rent(), plot.currency(), plot.periodHours(), plot.maxShowcases());
        // A negative count means the insert failed. The map is left untouched, so memory and
        // database stay in step.
        if (inserted < 0) {
            return Outcome.ERROR;
        }
        plots.put(plot.id(), plot);
        return Outcome.OK;
    }

    public void deletePlot(Plot plot) {
        // Release runs first so stock goes back to the owner and the FREE state is saved before
        // the row is deleted.
        release(plot, true);
        plots.remove(plot.id());
        Database db = core.database();
        core.scheduler().async(() -> db.update("DELETE FROM " + db.tPlots + " WHERE id = ?", plot.id()));
    }

    public void applyTier(Plot plot, Tier tier) {
        // The new values take effect on the next charge. The current expiry is not changed.
        plot.tier(tier.id());
        plot.rent(tier.rent());
        plot.periodHours(tier.periodHours());
        plot.maxShowcases(tier.maxShowcases());
        save(plot);
    }

    public void save(Plot plot) {
        Database db = core.database();
        // The staff list is joined now, while every other field is read when the async task runs,
        // so later edits may still be included.
        String staff = String.join(",", plot.staff());
        core.scheduler().async(() -> db.update("UPDATE " + db.tPlots
            + " SET display = ?, region_id = ?, door_x = ?, door_y = ?, door_z = ?,"
            + " spawn_x = ?, spawn_y = ?, spawn_z = ?, spawn_yaw = ?, tier = ?, rent = ?,"
            + " period_hours = ?, max_showcases = ?, owner = ?, owner_name = ?, shop_name = ?,"
            + " staff = ?, auto_renew = ?, rented_at = ?, expires_at = ?, revenue = ?, state = ?"
            + " WHERE id = ?",
            plot.display(), plot.regionId(), plot.doorX(), plot.doorY(), plot.doorZ(),
            plot.spawnX(), plot.spawnY(), plot.spawnZ(), plot.spawnYaw(),
            plot.tier(), plot.rent(), plot.periodHours(), plot.maxShowcases(),
            plot.owner(), plot.ownerName(), plot.shopName(), staff, plot.autoRenew() ? 1 : 0,
            plot.rentedAt(), plot.expiresAt(), plot.revenue(), plot.state().name(), plot.id()));
    }

    // --- renting ----------------------------------------------------------

    /** Rents a free plot: charges the first period. */
    public Outcome rent(Player player, Plot plot) {
        // Checks run in order: disabled, missing plot, not free, plot limit, then payment.
        if (!enabled) {
            return Outcome.DISABLED;
        }
        if (plot == null) {
            return Outcome.NOT_FOUND;
        }
        if (!plot.free()) {
            // An owner re-renting their own expired plot is sent to renew, which extends from the
            // old expiry.
            if (plot.state() == Plot.State.EXPIRED && plot.isOwner(player.getUniqueId())) {
                return renew(player, plot); // re-rent of an expired own plot = renew
            }
            return Outcome.NOT_FREE;
        }
        int owned = plotsOf(player.getUniqueId().toString()).size();
        // Example: with a limit of 2 and two plots already owned, the rent is refused before any
        // money moves.
        if (owned >= limitOf(player)) {
            return Outcome.TOO_MANY;
        }
        Currency currency = currency();
        // The charge uses the service's currency, not the currency stored on the plot.
        TxResult result = core.economy().withdraw(player.getUniqueId().toString(), currency.id(),
            plot.rent(), TxType.RENT, "district:rent " + plot.id());
        if (!result.ok()) {
            return Outcome.NOT_ENOUGH_MONEY;
        }
        // Forwarded only after the withdrawal succeeds.
        collectRent(plot, plot.rent(), currency);
        long now = System.currentTimeMillis();
        plot.owner(player.getUniqueId().toString(), player.getName());
        plot.rentedAt(now);
        // The long multiply avoids int overflow. A 720-hour period adds 2,592,000,000 ms.
        plot.expiresAt(now + plot.periodHours() * 3_600_000L);
        plot.state(Plot.State.RENTED);
        // The shop name starts as the renter's name.
        plot.shopName(player.getName());
        save(plot);
        rents.forget(plot);
        return Outcome.OK;
    }

    /** Pays the next period, extending from max(now, current expiry). */
    public Outcome renew(Player player, Plot plot) {
        // There is no enabled or state check here. A holder of the admin permission can renew
        // another player's plot and pays for it themselves.
        if (plot == null) {
            return Outcome.NOT_FOUND;
        }
        if (!plot.isOwner(player.getUniqueId()) && !player.hasPermission("shadoweconomy.district.admin")) {
            return Outcome.NOT_YOURS;
        }
        Currency currency = currency();
        TxResult result = core.economy().withdraw(player.getUniqueId().toString(), currency.id(),
            plot.rent(), TxType.RENT, "district:renew " + plot.id());
        if (!result.ok()) {
            return Outcome.NOT_ENOUGH_MONEY;
        }
        collectRent(plot, plot.rent(), currency);
        // Extends from the later of now and the current expiry. If the expiry is 2 days away and
        // the period is 30 days, the new expiry is 32 days from now. If the expiry has passed, it
        // is 30 days from now.
        long base = Math.max(System.currentTimeMillis(),
            plot.expiresAt() == null ? System.currentTimeMillis() : plot.expiresAt());
        plot.expiresAt(base + plot.periodHours() * 3_600_000L);
        // Setting RENTED also revives an expired plot.
        plot.state(Plot.State.RENTED);
        save(plot);
        rents.forget(plot);
        return Outcome.OK;
    }

    /** Sends rent to the configured collection account (if not to the server). */
    void collectRent(Plot plot, BigDecimal amount, Currency currency) {
        // With no account, a blank one or "server" (any case), the withdrawn rent is not deposited
        // anywhere.
        if (rentAccount == null || rentAccount.isBlank() || rentAccount.equalsIgnoreCase("server")) {
            return;
        }
        // The deposit goes to the id Ids.synthetic builds from "system" and the rent account.
        core.economy().deposit(Ids.synthetic("system", rentAccount),
            currency.id(), amount, TxType.RENT, "district:rent " + plot.id());
    }

    /** Empties and releases a plot back to FREE. */
    public void release(Plot plot, boolean returnGoods) {
        String owner = plot.owner();
        // Stock is read and zeroed before removeShowcase is called with no player, so goods reach
        // only the owner's collection and are never handed out twice.
        for (Showcase showcase : showcasesOf(plot.id())) {
            int stock = showcase.stock();
            showcase.stock(0);
            if (returnGoods && owner != null && stock > 0) {
                // Goods are returned only when asked, when an owner exists and when stock is
                // positive.
                toCollection(owner, showcase.item(), stock, "district:closed");
            }
            removeShowcase(showcase, null);
        }
        // Resets every rental field, restoring auto-renew to true and revenue to zero, then
        // persists.
        plot.owner(null, null);
        plot.staff().clear();
        plot.rentedAt(null);
        plot.expiresAt(null);
        plot.state(Plot.State.FREE);
        plot.shopName(null);
        plot.autoRenew(true);
        plot.revenue(BigDecimal.ZERO);
        save(plot);
    }

    private void toCollection(String owner, ItemStack item, int amount, String source) {
        // Splits into full stacks: 150 items with a max stack of 64 become 64, 64 and 22. Math.max
        // guards against a stack size of zero looping forever.
        int stack = Math.max(1, item.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            ItemStack clone = item.clone();
            clone.setAmount(Math.min(stack, remaining));
            remaining -= clone.getAmount();
            // route through the collection system (market if present)
            if (core.market() != null) {
                core.market().claim(owner, clone, source);
            } else {
                Database db = core.database();
                // Without a market, each stack is inserted directly into the claims table on the
                // calling thread.
                db.update("INSERT INTO " + db.tClaims
                    + " (owner, item, display, reason, created_at) VALUES (?, ?, ?, ?, ?)",
                    owner, Items.encode(clone), Items.name(clone), source, System.currentTimeMillis());
            }
        }
    }

    // --- showcases ----------------------------------------------------------

    public List<Showcase> showcasesOf(String plotId) {
        List<Showcase> result = new ArrayList<>();
        // Linear scan over every showcase.
        for (Showcase showcase : showcases.values()) {
            if (showcase.plotId().equals(plotId)) {
                result.add(showcase);
            }
        }
        return result;
    }

    public Showcase showcase(long id) {
        return showcases.get(id);
    }

    /** The showcase whose location is closest within {@code radius} blocks. */
    public Showcase showcaseNear(Location location, double radius) {
        Showcase best = null;
        // Compares squared distances, so a radius of 3 becomes 9 and no square root is needed.
        // Because of <=, the later showcase wins a tie.
        double bestDistance = radius * radius;
        for (Showcase showcase : showcases.values()) {
            Location sl = showcase.location();
            // Showcases without a location or in another world are skipped. The location argument
            // must not be null.
            if (sl == null || !sl.getWorld().equals(location.getWorld())) {
                continue;
            }
            double distance = sl.distanceSquared(location);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = showcase;
            }
        }
        return best;
    }

    public Outcome addShowcase(Player player, Plot plot, Location location, ItemStack item,
        BigDecimal buy, BigDecimal sell, int bundle) {
        if (plot == null) {
            return Outcome.NOT_FOUND;
        }
        // The check uses isStaff, not isOwner, so staff members may add showcases too.
        if (!plot.isStaff(player.getUniqueId()) && !player.hasPermission("shadoweconomy.district.admin")) {
            return Outcome.NOT_YOURS;
        }
        // A tier with max-showcases 0 allows none.
        if (showcasesOf(plot.id()).size() >= plot.maxShowcases()) {
            return Outcome.LIMIT_SHOWCASES;
        }
        if (item == null || item.getType() == Material.AIR) {
            return Outcome.ERROR;
        }
        // The stored template is one item, whatever stack the player held. The bundle size says
        // how many trade at once.
        ItemStack template = item.clone();
        template.setAmount(1);
        Database db = core.database();
        // Runs synchronously so the generated id is known before the showcase is built. A bundle
        // below 1 becomes 1 and null prices become zero.
        long id = db.insert("INSERT INTO " + db.tShowcases
            + " (plot_id, world, x, y, z, yaw, item, bundle, buy_price, sell_price,"
            + " currency, stock, sold, revenue) VALUES"
            + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0)",
            plot.id(), location.getWorld().getName(), location.getX(), location.getY(),
            location.getZ(), location.getYaw(), Items.encode(template), Math.max(1, bundle),
            buy == null ? BigDecimal.ZERO : buy, sell == null ? BigDecimal.ZERO : sell, currencyId);
        // A negative id means the insert failed, and nothing is added to memory.
        if (id < 0) {
            return Outcome.ERROR;
        }
        Showcase showcase = new Showcase(id, plot.id(), location.getWorld().getName(),
            location.getX(), location.getY(), location.getZ(), location.getYaw(), template,
            Math.max(1, bundle), buy == null ? BigDecimal.ZERO : buy, sell == null ? BigDecimal.ZERO : sell,
            currencyId, 0, 0, BigDecimal.ZERO);
        showcases.put(id, showcase);
        spawnHologram(showcase);
        return Outcome.OK;
    }

    public void removeShowcase(Showcase showcase, Player returnTo) {
        // Removing from the map first makes a repeated call a no-op, so stock cannot be returned
        // twice.
        if (showcases.remove(showcase.id()) == null) {
            return;
        }
        HologramBridge.Holo holo = showcase.holo();
        if (holo != null) {
            // The hologram is removed on its region's thread.
            core.scheduler().onRegion(showcase.location(), () -> core.holograms().remove(holo));
        }
        // Stock is captured and zeroed before the give, which runs later on the player's entity
        // thread.
        int stock = showcase.stock();
        showcase.stock(0);
        if (returnTo != null && stock > 0) {
            ItemStack item = showcase.item();
            core.scheduler().onEntity(returnTo, () -> Items.give(returnTo, item, stock));
        }
        Database db = core.database();
        // The row delete runs async, after the in-memory removal.
        core.scheduler().async(() -> db.update("DELETE FROM " + db.tShowcases + " WHERE id = ?", showcase.id()));
    }

    public void saveShowcase(Showcase showcase) {
        Database db = core.database();
        // Two saves of one showcase may run at once on the async pool: each reads and writes under
        // the showcase's lock, so the last write carries the latest stock.
        core.scheduler().async(() -> {
            synchronized (showcase) {
                db.update("UPDATE " + db.tShowcases
                    + " SET item = ?, bundle = ?, buy_price = ?, sell_price = ?, stock = ?,"
                    + " sold = ?, revenue = ? WHERE id = ?",
                    Items.encode(showcase.item()), showcase.bundle(), showcase.buyPrice(),
                    showcase.sellPrice(), showcase.stock(), showcase.sold(), showcase.revenue(), showcase.id());
            }
        });
        // The hologram is refreshed right away from in-memory values, without waiting for the
        // write.
        refreshHologram(showcase);
    }

    // --- trading ------------------------------------------------------------

    public enum TradeOutcome {
        OK,
        CLOSED,
        NOT_SELLING,
        NOT_BUYING,
        OUT_OF_STOCK,
        NO_SPACE,
        NOT_ENOUGH_MONEY,
        /**
         * Returned both when the owner's balance check fails and when the owner withdrawal fails.
         */
        OWNER_BROKE,
        NO_ITEMS,
        CANCELLED,
        /** The customer may not sell items into shops. */
        CREATIVE,
        ERROR
    }

    /** Customer buys from the showcase; the owner earns the price minus commission. */
    public TradeOutcome buy(Player player, Showcase showcase) {
        // A deleted or unrented plot closes every showcase in it.
        Plot plot = plot(showcase.plotId());
        if (plot == null || !plot.rented()) {
            return TradeOutcome.CLOSED;
        }
        if (!showcase.sells()) {
            return TradeOutcome.NOT_SELLING;
        }
        // A full bundle is needed. With bundle 16 and stock 10, the result is OUT_OF_STOCK.
        if (showcase.stock() < showcase.bundle()) {
            return TradeOutcome.OUT_OF_STOCK;
        }
        if (Items.space(player.getInventory(), showcase.item()) < showcase.bundle()) {
            return TradeOutcome.NO_SPACE;
        }
        Currency currency = core.currencies().get(showcase.currency());
        // The event fires before any money moves, so a listener that cancels it leaves nothing to
        // undo. plot.owner() must be a valid UUID string.
        MarketTradeEvent event = new MarketTradeEvent(MarketTradeEvent.Source.SHOWCASE, player,
            Bukkit.getOfflinePlayer(UUID.fromString(plot.owner())), showcase.bundleStack(),
            showcase.bundle(), showcase.buyPrice(), currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeOutcome.CANCELLED;
        }
        // The buy price is charged once per bundle.
        TxResult paid = core.economy().withdraw(player.getUniqueId().toString(), currency.id(),
            showcase.buyPrice(), TxType.SHOWCASE, "district:buy " + plot.id());
        if (!paid.ok()) {
            return TradeOutcome.NOT_ENOUGH_MONEY;
        }
        // Example: price 200 at 5% gives 200 * 5 / 100 = 10.000000, rounded by the currency to 10,
        // so the owner gets 190.
        BigDecimal commission = currency.round(showcase.buyPrice()
            .multiply(BigDecimal.valueOf(commissionPercent))
            .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        BigDecimal ownerShare = showcase.buyPrice().subtract(commission);
        // At 100% commission the owner share is zero, no deposit is made and earned stays null.
        TxResult earned = ownerShare.signum() > 0
            ? core.economy().deposit(plot.owner(), currency.id(), ownerShare, TxType.SHOWCASE,
            "district:sold " + plot.id() + " to " + player.getName())
            : null;
        // If the owner deposit fails, the buyer gets the full price back and stock is untouched.
        if (earned != null && !earned.ok()) {
            // roll back the buyer to keep the books exact
            core.economy().deposit(player.getUniqueId().toString(), currency.id(),
                showcase.buyPrice(), TxType.SHOWCASE, "district:refund " + plot.id());
            return TradeOutcome.ERROR;
        }
        // Commission goes to the same synthetic account as rent, unless no account is set or it is
        // "server".
        if (commission.signum() > 0 && rentAccount != null && !rentAccount.equalsIgnoreCase("server")) {
            core.economy().deposit(Ids.synthetic("system", rentAccount),
                currency.id(), commission, TxType.SHOWCASE, "district:commission " + plot.id());
        }
        // Stock, sold count and revenue change only after all money has moved.
        showcase.addStock(-showcase.bundle());
        showcase.addSold(showcase.bundle());
        showcase.addRevenue(ownerShare);
        plot.addRevenue(ownerShare);
        saveShowcase(showcase);
        save(plot);
        // Items are handed over after both saves are queued.
        Items.give(player, showcase.item(), showcase.bundle());
        notifyOwner(plot, player, showcase, true, ownerShare, currency);
        return TradeOutcome.OK;
    }

    /** Customer sells into the showcase: pays them from the owner's balance. */
    public TradeOutcome sell(Player player, Showcase showcase) {
        Plot plot = plot(showcase.plotId());
        // checked before any money moves
        if (core.sellingBlocked(player)) {
            return TradeOutcome.CREATIVE;
        }
        if (plot == null || !plot.rented()) {
            return TradeOutcome.CLOSED;
        }
        if (!showcase.buys()) {
            return TradeOutcome.NOT_BUYING;
        }
        if (Items.count(player.getInventory(), showcase.item()) < showcase.bundle()) {
            return TradeOutcome.NO_ITEMS;
        }
        Currency currency = core.currencies().get(showcase.currency());
        // Pre-check so a broke owner is reported before the event fires. The withdrawal below
        // checks again.
        if (!core.economy().has(plot.owner(), currency.id(), showcase.sellPrice())) {
            return TradeOutcome.OWNER_BROKE;
        }
        MarketTradeEvent event = new MarketTradeEvent(MarketTradeEvent.Source.SHOWCASE, player,
            Bukkit.getOfflinePlayer(UUID.fromString(plot.owner())), showcase.bundleStack(),
            showcase.bundle(), showcase.sellPrice(), currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeOutcome.CANCELLED;
        }
        TxResult paid = core.economy().withdraw(plot.owner(), currency.id(), showcase.sellPrice(),
            TxType.SHOWCASE, "district:bought " + plot.id() + " from " + player.getName());
        if (!paid.ok()) {
            return TradeOutcome.OWNER_BROKE;
        }
        // If fewer items are removed than the bundle, that partial amount is handed back and the
        // owner refunded.
        int removed = Items.remove(player.getInventory(), showcase.item(), showcase.bundle());
        if (removed < showcase.bundle()) {
            // give back what was taken, refund owner
            Items.give(player, showcase.item(), removed);
            core.economy().deposit(plot.owner(), currency.id(), showcase.sellPrice(),
                TxType.SHOWCASE, "district:refund " + plot.id());
            return TradeOutcome.NO_ITEMS;
        }
        // If the seller's payment fails, the whole bundle is returned and the owner refunded.
        TxResult earned = core.economy().deposit(player.getUniqueId().toString(), currency.id(),
            showcase.sellPrice(), TxType.SHOWCASE, "district:sell " + plot.id());
        if (!earned.ok()) {
            Items.give(player, showcase.item(), showcase.bundle());
            core.economy().deposit(plot.owner(), currency.id(), showcase.sellPrice(),
                TxType.SHOWCASE, "district:refund " + plot.id());
            return TradeOutcome.ERROR;
        }
        // Selling adds stock but leaves sold and revenue unchanged, and no commission is taken.
        showcase.addStock(showcase.bundle());
        saveShowcase(showcase);
        notifyOwner(plot, player, showcase, false, showcase.sellPrice(), currency);
        return TradeOutcome.OK;
    }

    private void notifyOwner(Plot plot, Player customer, Showcase showcase, boolean boughtFromShop,
        BigDecimal amount, Currency currency) {
        // Only an online owner is told, and never about their own trades.
        if (plot.owner() == null) {
            return;
        }
        Player owner = Bukkit.getPlayer(UUID.fromString(plot.owner()));
        if (owner == null) {
            return;
        }
        if (owner.equals(customer)) {
            return;
        }
        // The amount is the owner share for a buy and the full sell price for a sell.
        core.messages().send(owner, boughtFromShop ? "district.owner-sold" : "district.owner-bought",
            "player", customer.getName(), "item", Items.name(showcase.item()),
            "amount", String.valueOf(showcase.bundle()),
            "price", currency.format(amount, core.messages().locale(owner)),
            "plot", plot.display(), "stock", String.valueOf(showcase.stock()));
    }

    // --- holograms ----------------------------------------------------------

    private void respawnHolograms() {
        // Called once after load through the scheduler.
        for (Showcase showcase : showcases.values()) {
            spawnHologram(showcase);
        }
    }

    public void spawnHologram(Showcase showcase) {
        if (!holograms) {
            return;
        }
        Location location = showcase.location();
        if (location == null) {
            return;
        }
        // On the region thread, any existing hologram is removed before a new one is created, so
        // respawning never leaves a duplicate.
        core.scheduler().onRegion(location, () -> {
            if (showcase.holo() != null) {
                core.holograms().remove(showcase.holo());
            }
            showcase.holo(core.holograms().create(location, showcase.item(),
                showcaseLines(showcase), true, 1.0));
        });
    }

    public void refreshHologram(Showcase showcase) {
        if (!holograms) {
            return;
        }
        // With no hologram yet, this falls back to spawning one.
        if (showcase.holo() == null) {
            spawnHologram(showcase);
            return;
        }
        core.scheduler().onRegion(showcase.location(),
            () -> core.holograms().update(showcase.holo(), showcase.item(), showcaseLines(showcase)));
    }

    private List<Component> showcaseLines(Showcase showcase) {
        Currency currency = core.currencies().get(showcase.currency());
        // Holograms are seen by everyone, so prices use the JVM default locale, not a player's
        // locale.
        Locale fallback = Locale.getDefault();
        Plot plot = plot(showcase.plotId());
        List<Component> lines = new ArrayList<>();
        lines.add(core.messages().parse("<white><bold><item></bold> <gray>x<amount>",
            "item", Items.name(showcase.item()), "amount", String.valueOf(showcase.bundle())));
        // A plot that exists but is unrented shows only Closed. A missing plot still shows prices.
        if (plot != null && !plot.rented()) {
            lines.add(core.messages().parse(line("district.holo.closed", "<red>Closed")));
            return lines;
        }
        if (showcase.sells()) {
            String buy = line("district.holo.buy", "<green>Buy <white><price> <dark_gray>(<stock>)");
            lines.add(core.messages().parse(buy, "price", currency.format(showcase.buyPrice(), fallback),
                "stock", String.valueOf(showcase.stock())));
        }
        if (showcase.buys()) {
            String sell = line("district.holo.sell", "<gold>Sell <white><price>");
            lines.add(core.messages().parse(sell, "price", currency.format(showcase.sellPrice(), fallback)));
        }
        return lines;
    }

    private String line(String key, String fallback) {
        // Reads the raw message from the default locale and uses the built-in text when it is
        // missing or blank.
        String value = core.messages().rawOrNull(core.messages().defaultLocale(), key);
        return value == null || value.isBlank() ? fallback : value;
    }

    // --- summaries ----------------------------------------------------------

    /** Compact time until the soonest expiry among an owner's plots. */
    public String nextExpiryText(String uuid) {
        // Finds the smallest expiry among the owner's plots. Plots without an expiry are skipped,
        // and none at all gives "-".
        long soonest = Long.MAX_VALUE;
        for (Plot plot : plotsOf(uuid)) {
            if (plot.expiresAt() == null) {
                continue;
            }
            soonest = Math.min(soonest, plot.expiresAt());
        }
        if (soonest == Long.MAX_VALUE) {
            return "-";
        }
        // A past expiry is clamped to zero.
        return TimeUtil.compact(Duration.ofMillis(Math.max(0L, soonest - System.currentTimeMillis())));
    }

    /** Warns a player about expired plots and plots expiring within a day. */
    public void notifyExpiring(Player player) {
        List<Plot> owned = plotsOf(player.getUniqueId().toString());
        if (owned.isEmpty()) {
            return;
        }
        for (Plot plot : owned) {
            // For an expired plot, the time shown is what is left of the grace period. A plot
            // expired 1 day ago with 3 days of grace shows 2 days.
            if (plot.state() == Plot.State.EXPIRED) {
                core.messages().send(player, "district.expired-notice", "plot", plot.display(),
                    "time", TimeUtil.compact(Duration.ofMillis(
                        Math.max(0L, (plot.expiresAt() == null ? 0L : plot.expiresAt())
                            + gracePeriodMillis - System.currentTimeMillis()))));
            } else if (plot.millisLeft() < 86_400_000L) {
                // Other plots warn when less than a day is left.
                core.messages().send(player, "district.expiring-notice", "plot", plot.display(),
                    "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())));
            }
        }
    }
}
