/*
 * Runs the mining economy for rigs placed in the world, keyed by a world:x:y:z string that Rig
 * builds the same way for a block and for a stored row. load() reads the stored rigs after
 * reload() has applied mining.yml. Placing, installing, powering and collecting change single rigs
 * and write them back with save(). A periodic tick() bills electricity, updates heat and wear, and
 * adds the mined amount to each rig's buffer. collect() later moves that buffer into the owner's
 * holdings. tick() and collect() both lock on the rig, so a payout never races a buffer increase.
 */
package net.lorletix.economy.mining;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.finance.Asset;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * The mining loop. Every rig placed in the world produces hash, that hash turns into the mined
 * asset (SHC by default) and the asset's supply grows accordingly:
 *
 * <pre>
 * hashrate[MH/s] = (CPU + GPUs) * mainboard efficiency
 * mined/h        = hashrate * reward-per-MH/h * throttle * max(0.2, 1 - wear/100) / difficulty
 * difficulty     = 1 + difficulty-per-active-rig * (active rigs - 1)
 * power/h        = (actual draw [W] / 1000) * power-cost-per-kwh
 * </pre>
 *
 * The more capable machines do not only mine more, they also burn more coins in electricity and cause
 * more heat. Heat relaxes towards its target temperature every tick; above throttle-temp, hashrate
 * drops; above damage-temp, wear grows. Catch-up is capped to `max-offline-hours`, so a long outage
 * never credits everything that would have been mined in the meantime.
 */
public final class MiningService {

    private final EconomyCore core;
    private final ComponentRegistry registry;
    /**
     * Concurrent map because tick() runs on an async timer while placing, lookups and removal come
     * from other callers.
     */
    private final Map<String, Rig> rigs = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private String assetId = "shc";
    private String currencyId = "coins";
    private long tickIntervalMillis = 300_000L;
    private double rewardPerMhHour = 1.2E-6;
    private double powerCostPerKwh = 0.35;
    private double difficultyPerActiveRig = 0.01;
    private double maxOfflineHours = 8.0;
    private double ambientTemp = 22.0;
    private double throttleTemp = 80.0;
    private double damageTemp = 95.0;
    private double wearPerOverheatTick = 0.5;
    private int maxRigs = 3;

    public MiningService(EconomyCore core) {
        this.core = core;
        this.registry = new ComponentRegistry(core);
    }

    /**
     * Settings are applied before the rows are read, so assetId and the component catalogue are
     * current. Rows whose world is not loaded are skipped, so they are absent from the map and
     * never tick, but their rows are not deleted.
     */
    public void load() {
        reload();
        rigs.clear();
        Database db = core.database();
        db.query("SELECT id, owner, owner_name, world, x, y, z, asset_id, components, heat, wear, powered, buffer, mined, last_tick FROM " + db.tRigs,
            rs -> {
                Rig rig = new Rig(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getString(8),
                    rs.getDouble(10), rs.getDouble(11), rs.getInt(12) == 1,
                    rs.getBigDecimal(13), rs.getBigDecimal(14), rs.getLong(15));
                rig.deserializeParts(rs.getString(9));
                if (Bukkit.getWorld(rig.worldName()) == null) return null;
                rigs.put(rig.key(), rig);
                return null;
            });
        core.logger().info("Mining: " + rigs.size() + " rigs, " + registry.size() + " components in the catalogue.");
    }

    public void reload() {
        ConfigFile c = core.configs().get("mining.yml");
        registry.load(c);
        // The registry gets the file even when it is null; the scalar settings then keep their
        // current values.
        if (c == null) return;
        enabled = c.getBool("mining.enabled", true);
        assetId = c.getString("mining.asset", "shc");
        currencyId = c.getString("mining.currency", core.currencies().defaultId());
        tickIntervalMillis = c.getMillis("mining.tick-interval", 300_000L);
        rewardPerMhHour = c.getDouble("mining.reward-per-mh-hour", 1.2E-6);
        powerCostPerKwh = c.getDouble("mining.power-cost-per-kwh", 0.35);
        difficultyPerActiveRig = c.getDouble("mining.difficulty-per-active-rig", 0.01);
        maxOfflineHours = c.getDouble("mining.max-offline-hours", 8.0);
        ambientTemp = c.getDouble("mining.ambient-temp", 22.0);
        throttleTemp = c.getDouble("mining.throttle-temp", 80.0);
        damageTemp = c.getDouble("mining.damage-temp", 95.0);
        wearPerOverheatTick = c.getDouble("mining.wear-per-overheat-tick", 0.5);
        // The bounds 1 and 100 are passed along with the default of 3.
        maxRigs = c.getInt("mining.max-rigs", 3, 1, 100);
    }

    public void startTasks() {
        // The period is never shorter than 30 seconds, whatever tick-interval says.
        long period = Math.max(30_000L, tickIntervalMillis);
        core.scheduler().asyncTimer(() -> {
            // Exceptions are caught and reported inside the task, so a failing tick does not
            // propagate out of the timer body.
            try {
                tick();
            } catch (Exception e) {
                core.errors().report(e, "mining tick");
            }
        }, period, period);
    }

    /**
     * Writes every rig once, so heat, wear, buffer and last_tick survive a restart.
     */
    public void shutdown() {
        for (Rig r : rigs.values()) save(r);
    }

    public boolean enabled() { return enabled; }

    public ComponentRegistry registry() { return registry; }

    public int rigCount() { return rigs.size(); }

    public Currency currency() { return core.currencies().get(currencyId); }

    public Asset asset() {
        // Null when the finance module is absent. Callers such as tick() and collect() check for
        // that.
        return core.finance() == null ? null : core.finance().asset(assetId);
    }

    public double throttleTemp() { return throttleTemp; }

    public double damageTemp() { return damageTemp; }

    // ---- the tick ----

    public void tick() {
        // Difficulty grows with every powered rig after the first. With 5 powered rigs and 0.01
        // per rig it is 1 + 0.01 * 4 = 1.04, which divides each rig's yield.
        if (!enabled) return;
        long now = System.currentTimeMillis();

        int active = 0;
        for (Rig rig : rigs.values()) if (rig.powered()) active++;
        double difficulty = 1.0 + difficultyPerActiveRig * Math.max(0, active - 1);

        Asset asset = asset();
        Currency currency = currency();

        // Elapsed time is capped at maxOfflineHours and converted to hours. A 5-minute gap gives
        // 0.0833 h; a 20-hour gap counts as 8 h. lastTick is advanced before any early exit, so
        // skipped or stopped rigs do not build up elapsed time either.
        for (Rig rig : rigs.values()) {
            double hours = Math.min(maxOfflineHours, (now - rig.lastTick()) / 3_600_000.0);
            rig.lastTick(now);
            if (hours <= 0) continue;

            Rig.Stats st = rig.stats(registry);
            // The temperature relaxes towards its target (ambient plus load minus cooling), proportional
            // per tick. A machine that has been off for long cools down to ambient temperature again.
            double target = ambientTemp + Math.max(0, st.heat() - st.cooling());
            if (!rig.powered()) target = ambientTemp;
            // The factor is the elapsed hours capped at 1, so a full hour or more reaches the
            // target. Example: heat 22, target 62, 0.0833 h gives 22 + 40 * 0.0833, about 25.3.
            double factor = Math.min(1.0, hours);
            rig.heat(rig.heat() + (target - rig.heat()) * factor);

            // Unpowered rigs still cool and are saved, but they pay nothing and mine nothing.
            if (!rig.powered()) {
                save(rig);
                continue;
            }
            // A rig that cannot run is switched off and its owner told. This covers a rig missing
            // required parts, one drawing more than the PSU supplies, or one with no hashrate.
            if (!rig.complete(registry) || st.overloaded() || st.hashrate() <= 0) {
                stop(rig, "mining.stopped-incomplete");
                continue;
            }

            // electricity costs first: a rig whose owner cannot pay the power bill is stopped.
            // Fractions below the currency's precision are carried over to the next tick.
            double powerDue = st.power() / 1000.0 * powerCostPerKwh * hours + rig.unbilledPower();
            // Truncated to the currency's decimals. Example: 500 W at 0.35 per kWh for 0.0833 h is
            // 0.01458; with 2 decimals 0.01 is withdrawn and 0.00458 is carried over.
            BigDecimal power = BigDecimal.valueOf(powerDue).setScale(currency.decimals(), RoundingMode.DOWN);
            if (power.signum() > 0) {
                // Failing to pay stops the rig before any yield is added for this interval.
                TxResult r = core.economy().withdraw(rig.owner(), currency.id(), power, TxType.POWER,
                        "mining:power #" + rig.id());
                if (!r.ok()) {
                    stop(rig, "mining.stopped-no-money");
                    continue;
                }
            }
            // The carried remainder is kept only in memory, on the Rig object.
            rig.unbilledPower(powerDue - power.doubleValue());

            // heat throttles, wear lowers yield.
            double throttle = 1.0;
            // Throttling uses the heat just updated above. Every degree over throttleTemp costs
            // 2%: at 90 with a limit of 80, 1 - 10/50 = 0.8. The floor of 0.15 is reached from
            // 122.5 degrees.
            if (rig.heat() > throttleTemp) {
                throttle = Math.max(0.15, 1.0 - (rig.heat() - throttleTemp) / 50.0);
            }
            // Wear scales the yield too, never below 0.2. Wear 30 multiplies by 0.7, so 0.8 * 0.7
            // = 0.56.
            throttle *= Math.max(0.2, 1.0 - rig.wear() / 100.0);
            // Wear rises only above damageTemp and in proportion to the elapsed hours. At 100 the
            // rig is stopped without mining for this interval.
            if (rig.heat() > damageTemp) {
                rig.wear(rig.wear() + wearPerOverheatTick * hours);
                if (rig.wear() >= 100.0) {
                    stop(rig, "mining.stopped-broken");
                    continue;
                }
            }

            // mining
            double yield = st.hashrate() * rewardPerMhHour * hours * throttle / difficulty;
            if (yield > 0) {
                BigDecimal amount = BigDecimal.valueOf(yield).setScale(8, RoundingMode.DOWN);
                // Locked against collect(), so a payout never clears the buffer between these two
                // additions.
                synchronized (rig) {
                    rig.addBuffer(amount);
                    rig.addMined(amount);
                }
                // The asset's supply grows by exactly what was credited to the buffer, whether or
                // not it is collected later.
                if (asset != null) asset.supply(asset.supply().add(amount));
            }
            save(rig);
        }
    }

    /**
     * Turns the rig off and saves it first. The message is only sent if the owner id parses and
     * the player is online; the coordinates fill the message's x, y and z placeholders.
     */
    private void stop(Rig rig, String messageKey) {
        rig.powered(false);
        save(rig);
        UUID ownerId = Ids.parse(rig.owner());
        Player owner = ownerId == null ? null : Bukkit.getPlayer(ownerId);
        if (owner != null) {
            core.messages().send(owner, messageKey, "x", String.valueOf(rig.x()), "y", String.valueOf(rig.y()),
                "z", String.valueOf(rig.z()));
        }
    }

    // ---- placing and removing ----

    public enum Outcome {
        OK, DISABLED, NOT_A_CASE, EXISTS, TOO_MANY, NOT_YOURS, NOT_FOUND, NO_SLOT, WRONG_TYPE, ERROR
    }

    /** Called when a player places a mining case; creates the rig at the block. */
    public Outcome place(Player player, org.bukkit.block.Block block, RigPart casePart) {
        // Checks run in order: disabled, not a case part, position taken, owner at the limit. The
        // first failing check decides the outcome.
        if (!enabled) return Outcome.DISABLED;
        if (casePart == null || casePart.type() != ComponentType.RIG) return Outcome.NOT_A_CASE;
        String key = Rig.key(block.getLocation());
        if (rigs.containsKey(key)) return Outcome.EXISTS;
        if (rigsOf(player.getUniqueId().toString()).size() >= limitOf(player)) return Outcome.TOO_MANY;

        Location l = block.getLocation();
        long now = System.currentTimeMillis();
        Database db = core.database();
        // The row is inserted before the Rig object exists, so the object carries the database id.
        // It starts with no components, zero wear, an empty buffer, unpowered, and at ambient
        // temperature.
        long id = db.insert("INSERT INTO " + db.tRigs
                + " (owner, owner_name, world, x, y, z, asset_id, components, heat, wear, powered, buffer, mined, last_tick)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, '', ?, 0, 0, 0, 0, ?)",
            player.getUniqueId().toString(), player.getName(), l.getWorld().getName(),
            l.getBlockX(), l.getBlockY(), l.getBlockZ(), assetId, ambientTemp, now);
        if (id < 0) return Outcome.ERROR;
        Rig rig = new Rig(id, player.getUniqueId().toString(), player.getName(), l.getWorld().getName(),
            l.getBlockX(), l.getBlockY(), l.getBlockZ(), assetId, ambientTemp, 0, false,
            BigDecimal.ZERO, BigDecimal.ZERO, now);
        rigs.put(rig.key(), rig);
        return Outcome.OK;
    }

    /** Destroys the rig. If a player is given, the installed components and the mined buffer go to them. */
    public void remove(Rig rig, Player returnTo) {
        // Taken out of the map first, so later ticks and lookups no longer see it. The row is
        // deleted asynchronously.
        rigs.remove(rig.key());
        Database db = core.database();
        core.scheduler().async(() -> db.update("DELETE FROM " + db.tRigs + " WHERE id = ?", rig.id()));
        if (returnTo == null) return;
        // One item is given back per stored part id. Ids missing from the catalogue are skipped
        // without a replacement.
        for (String partId : rig.allParts()) {
            RigPart part = registry.get(partId);
            if (part == null) continue;
            Items.give(returnTo, registry.item(part, 1), 1);
        }
        if (rig.buffer().signum() > 0) collect(returnTo, rig);
    }

    /**
     * Uses the highest number among granted permissions with the limit prefix, and never goes
     * below maxRigs. Example: with maxRigs 3 and a granted suffix of 5 the limit is 5. Denied or
     * non-numeric entries are ignored.
     */
    public int limitOf(Player player) {
        int limit = maxRigs;
        for (PermissionAttachmentInfo pai : player.getEffectivePermissions()) {
            if (!pai.getValue()) continue;
            String p = pai.getPermission();
            if (!p.startsWith("shadoweconomy.mining.limit.")) continue;
            try {
                limit = Math.max(limit, Integer.parseInt(p.substring("shadoweconomy.mining.limit.".length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return limit;
    }

    // ---- installing and uninstalling components ----

    public Outcome install(Rig rig, RigPart part) {
        if (part == null) return Outcome.WRONG_TYPE;
        switch (part.type()) {
            // Single-slot parts overwrite whatever id was there; only the new id is kept.
            case MAINBOARD -> rig.mainboard(part.id());
            case CPU -> rig.cpu(part.id());
            case PSU -> rig.psu(part.id());
            case COOLING -> rig.cooling(part.id());
            case GPU -> {
                Rig.Stats s = rig.stats(registry);
                // The slot count comes from the installed mainboard. The size check counts every
                // stored GPU id, including ids the catalogue no longer knows.
                if (rig.gpus().size() >= s.gpuSlots()) return Outcome.NO_SLOT;
                rig.gpus().add(part.id());
            }
            default -> {
                return Outcome.WRONG_TYPE;
            }
        }
        save(rig);
        return Outcome.OK;
    }

    /**
     * Returns the catalogue part for the removed id, so the caller can hand out its item. The rig
     * is saved only when that lookup found a part.
     */
    public RigPart uninstall(Rig rig, ComponentType type, int gpuIndex) {
        RigPart removed = null;
        switch (type) {
            case MAINBOARD -> { removed = registry.get(rig.mainboard()); rig.mainboard(null); }
            case CPU -> { removed = registry.get(rig.cpu()); rig.cpu(null); }
            case PSU -> { removed = registry.get(rig.psu()); rig.psu(null); }
            case COOLING -> { removed = registry.get(rig.cooling()); rig.cooling(null); }
            case GPU -> {
                // An out-of-range GPU index removes nothing and leaves removed null.
                if (gpuIndex >= 0 && gpuIndex < rig.gpus().size()) {
                    removed = registry.get(rig.gpus().remove(gpuIndex));
                }
            }
            default -> { }
        }
        if (removed != null) save(rig);
        return removed;
    }

    public Outcome power(Rig rig, boolean on) {
        // Switching off always succeeds. Switching on needs a complete rig (NOT_FOUND otherwise)
        // and a draw within PSU capacity (NO_SLOT otherwise).
        if (!on) {
            rig.powered(false);
            save(rig);
            return Outcome.OK;
        }
        if (!rig.complete(registry)) return Outcome.NOT_FOUND;
        Rig.Stats st = rig.stats(registry);
        if (st.overloaded()) return Outcome.NO_SLOT;
        rig.powered(true);
        // Resets the clock so the time the rig stood switched off is not billed or mined on the
        // next tick.
        rig.lastTick(System.currentTimeMillis());
        save(rig);
        return Outcome.OK;
    }

    /** Pays out what the rig has accumulated. Returns the credited amount. */
    public BigDecimal collect(Player player, Rig rig) {
        // Returns zero and keeps the buffer when it is empty or when finance or the asset is
        // unavailable. Otherwise the whole buffer is credited at the asset's current price, then
        // cleared, saved and recorded as a MINING transaction.
        synchronized (rig) {
            BigDecimal amount = rig.buffer();
            if (amount.signum() <= 0) return BigDecimal.ZERO;
            if (core.finance() == null) return BigDecimal.ZERO;
            Asset asset = asset();
            if (asset == null) return BigDecimal.ZERO;
            core.finance().credit(player.getUniqueId().toString(), asset, amount, asset.price());
            rig.clearBuffer();
            save(rig);
            core.transactions().record(TxType.MINING, asset.symbol(), amount, null,
                player.getUniqueId().toString(), "mining:payout #" + rig.id());
            return amount;
        }
    }

    // ---- lookup ----

    public Rig at(Location location) {
        return location == null ? null : rigs.get(Rig.key(location));
    }

    public Rig at(org.bukkit.block.Block block) {
        return block == null ? null : at(block.getLocation());
    }

    public List<Rig> rigsOf(String owner) {
        List<Rig> out = new ArrayList<>();
        for (Rig r : rigs.values()) if (r.owner().equals(owner)) out.add(r);
        return out;
    }

    public java.util.Collection<Rig> all() { return rigs.values(); }

    public String totalHashrateText(String owner) {
        double total = 0;
        for (Rig r : rigsOf(owner)) if (r.powered()) total += r.stats(registry).hashrate();
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 275.00.
        return String.format(java.util.Locale.ROOT, "%.2f", total);
    }

    /** Estimated hourly yield of a rig. */
    public BigDecimal hourlyUnits(Rig rig) {
        Rig.Stats st = rig.stats(registry);
        int active = 0;
        for (Rig r : rigs.values()) if (r.powered()) active++;
        double difficulty = 1.0 + difficultyPerActiveRig * Math.max(0, active - 1);
        double throttle = Math.max(0.2, 1.0 - rig.wear() / 100.0);
        if (rig.heat() > throttleTemp) throttle *= Math.max(0.15, 1.0 - (rig.heat() - throttleTemp) / 50.0);
        return BigDecimal.valueOf(st.hashrate() * rewardPerMhHour * throttle / difficulty)
            .setScale(8, RoundingMode.DOWN);
    }

    /** Hourly power cost of a rig. */
    public BigDecimal hourlyPowerCost(Rig rig) {
        Rig.Stats st = rig.stats(registry);
        // Draw in kW times the price for one hour, rounded by the currency. Unlike the tick,
        // nothing is carried over.
        return currency().round(BigDecimal.valueOf(st.power() / 1000.0 * powerCostPerKwh));
    }

    // ---- persistence ----

    public void save(Rig r) {
        Database db = core.database();
        // Writes only the mutable state. Owner, position and asset are fixed at insert, and the
        // unbilled power fraction is not stored.
        db.update("UPDATE " + db.tRigs
                + " SET components = ?, heat = ?, wear = ?, powered = ?, buffer = ?, mined = ?, last_tick = ?"
                + " WHERE id = ?",
            r.serializeParts(), r.heat(), r.wear(), r.powered() ? 1 : 0, r.buffer(), r.mined(), r.lastTick(), r.id());
    }

    /** Produces the item form of a catalogue part. */
    public ItemStack itemFor(String partId) {
        // Null when the id is not in the catalogue.
        RigPart p = registry.get(partId);
        return p == null ? null : registry.item(p, 1);
    }
}
