/*
 * Keeps an in-memory copy of tradable assets, per-owner holdings and player companies, fills it
 * from the database in load(), and writes rows back as they change. On the primary server a timer
 * drives tick(), which moves each simulated price through MarketSimulator, records history, fills
 * crossed limit orders and persists everything, while a separate one-second poller pulls external
 * reference prices through RealPriceFeed. Other servers copy prices back from the database.
 * Trades, company actions and dividends move money through the core economy before they change
 * holdings, and the maps are concurrent maps that the asynchronous timers and command calls both
 * read and write.
 */
package net.lorletix.economy.finance;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.AssetTradeEvent;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The finance module facade: the asset registry, the market simulation, per-account
 * portfolios, limit orders and the player-run company market.
 *
 * <h2>Multi-server</h2>
 * Only the primary server runs the market tick and polls the external reference
 * prices. Every other server reloads prices, day state and events from the
 * database every fifteen seconds.
 *
 * <h3>Events</h3>
 * A tick rolls {@code event-chance} per asset that is not already in an event.
 * An event lasts {@code event-duration-ticks} ticks and then expires on its own.
 */
public final class FinanceService {

    /**
     * Source of the database, configs, scheduler, economy, transaction log and logger used
     * throughout.
     */
    private final EconomyCore core;
    /**
     * One simulator instance serves event rolls, price steps and trade fills, for both the tick
     * and player trades.
     */
    private final MarketSimulator simulator = new MarketSimulator();

    /**
     * Keyed by lower-case asset id: seedFromConfig and createCompany lower-case the ids they
     * create, and asset() lower-cases its lookup, so mixed-case config keys still resolve.
     */
    private final Map<String, Asset> assets = new ConcurrentHashMap<>();
    /** Owner key, then asset id, to the holding. */
    private final Map<String, Map<String, Holding>> holdings = new ConcurrentHashMap<>();
    /**
     * Keyed by company id, which is also the id of the company's share asset.
     */
    private final Map<String, Company> companies = new ConcurrentHashMap<>();

    /**
     * These defaults hold only until reload() reads finance.yml, and they match the defaults
     * passed there.
     */
    private boolean enabled = true;
    private String currencyId = "coins";
    /**
     * Used as the timer period (floored at 30 seconds in startTasks), as the simulation time step,
     * for event length and for the history retention horizon.
     */
    private long tickIntervalMillis = 300_000L;
    /**
     * A percentage, so 0.5 means half of one percent of the traded amount.
     */
    private double feePercent = 0.5;
    private BigDecimal feeMinimum = BigDecimal.ONE;
    /**
     * reload() clamps this to 8..512; it caps the in-memory price history for each asset.
     */
    private int historyPoints = 96;
    private double eventChance = 0.04;
    private int eventDurationTicks = 6;
    private boolean announceEvents = true;

    // Companies.
    private boolean companiesEnabled = true;
    /**
     * The founder pays this on top of the capital; only the capital is deposited to the company
     * account.
     */
    private BigDecimal companyCost = BigDecimal.valueOf(50_000);
    private BigDecimal companyMinCapital = BigDecimal.valueOf(10_000);
    private long companyMinShares = 100;
    private long companyMaxShares = 1_000_000;
    private long dividendIntervalMillis = 86_400_000L;
    private double maxDividendPercent = 25.0;
    /**
     * Passed to towardsFairValue each tick to pull a company's share price toward its book value
     * per share.
     */
    private double fairValuePull = 0.05;

    /** When the previous close and the day high/low were last reset. */
    private long lastDayReset;

    /**
     * Sixteen significant digits, rounding half up; used for notionals, realised profit and
     * dividend splits before each result is scaled to the currency.
     */
    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_UP);

    // External reference prices.
    private final RealPriceFeed realPrices;
    /** Prefix of the meta keys that record which assets follow an external price. */
    private static final String REAL_META = "finance.real.";
    /** Wall-clock time of the next external price poll. */
    private volatile long realDue;
    /** Bumped by {@link #reloadRealPrices}. The poll snapshots it before fetching;
     * if it changed meanwhile, {@link #realDue} is set back to zero so the next
     * second fetches again. */
    private final AtomicLong realReloads = new AtomicLong();
    /** Keeps polls from overlapping. */
    private final AtomicBoolean realBusy = new AtomicBoolean();
    /** Whether the stored bindings were read back and cleared after start. */
    private volatile boolean realMetaReady;

    /**
     * The feed and its HTTP transport are built here, with a user agent carrying the plugin
     * version, and the feed's info and warning lines go to the plugin logger with a finance
     * prefix.
     */
    public FinanceService(EconomyCore core) {
        this.core = core;
        // Built once and closed at shutdown.
        this.realPrices = new RealPriceFeed(
                new RealPriceFeed.HttpTransport("ShadowEconomy/" + core.plugin().getPluginMeta().getVersion()
                        + " (Minecraft server plugin)"),
                line -> core.logger().info("[finance] " + line),
                line -> core.logger().warning("[finance] " + line));
    }

    /**
     * reload() runs first so historyPoints and the asset config are current before rows are pushed
     * into history and missing assets are seeded; the three maps are then cleared so a second load
     * does not keep stale entries.
     */
    public void load() {
        reload();
        assets.clear();
        holdings.clear();
        companies.clear();

        Database db = core.database();

        db.query("SELECT id, kind, symbol, display, icon, price, prev_close, open_price, day_high, day_low, "
                        + "volatility, drift, liquidity, min_price, max_price, supply, enabled, company_id, "
                        + "event_kind, event_until FROM " + db.tAssets,
                rows -> {
                    // A null icon column falls back to the default name, and an unknown material
                    // name makes matchMaterial return null, which the constructor call below also
                    // maps to the default.
                    Material icon = Material.matchMaterial(rows.getString(5) == null ? "SUNFLOWER" : rows.getString(5));
                    Asset asset = new Asset(
                            rows.getString(1),
                            Asset.Kind.valueOf(rows.getString(2)),
                            rows.getString(3),
                            rows.getString(4),
                            icon == null ? Material.SUNFLOWER : icon,
                            rows.getBigDecimal(6),
                            rows.getBigDecimal(7),
                            rows.getBigDecimal(8),
                            rows.getBigDecimal(9),
                            rows.getBigDecimal(10),
                            rows.getDouble(11),
                            rows.getDouble(12),
                            rows.getDouble(13),
                            rows.getBigDecimal(14),
                            rows.getBigDecimal(15),
                            rows.getBigDecimal(16),
                            rows.getInt(17) == 1,
                            rows.getString(18));
                    // The stored event is restored as it was; if its end time has passed, the next
                    // tick on the primary clears it.
                    asset.event(rows.getString(19), rows.getLong(20));
                    assets.put(asset.id(), asset);
                    return null;
                });

        // Seeding runs after the stored rows are read, so stored assets keep their prices and only
        // config keys with no row yet are inserted.
        seedFromConfig();

        // Rows come oldest first so points are pushed in time order; rows for an asset id not in
        // the map are ignored.
        db.query("SELECT asset_id, close_price FROM " + db.tAssetHistory + " ORDER BY ts ASC",
                rows -> {
                    Asset asset = assets.get(rows.getString(1));
                    if (asset != null) {
                        asset.pushHistory(rows.getBigDecimal(2), historyPoints);
                    }
                    return null;
                });

        // Holdings are grouped by owner key into one concurrent map per owner.
        db.query("SELECT owner, asset_id, units, avg_price FROM " + db.tHoldings,
                rows -> {
                    String owner = rows.getString(1);
                    Holding holding = new Holding(owner, rows.getString(2),
                            rows.getBigDecimal(3), rows.getBigDecimal(4));
                    holdings.computeIfAbsent(owner, ignored -> new ConcurrentHashMap<>())
                            .put(holding.assetId(), holding);
                    return null;
                });

        // Each row becomes a Company whose asset id links it to its share asset in the assets map.
        db.query("SELECT id, name, founder, founder_name, asset_id, shares_total, shares_free, treasury, "
                        + "dividend_rate, last_dividend, created_at FROM " + db.tCompanies,
                rows -> {
                    Company company = new Company(
                            rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                            rows.getString(5), rows.getLong(6), rows.getLong(7), rows.getBigDecimal(8),
                            rows.getDouble(9), rows.getLong(10), rows.getLong(11));
                    companies.put(company.id(), company);
                    return null;
                });

        core.logger().info("Finance: " + assets.size() + " assets, " + companies.size() + " companies.");
    }

    /**
     * If finance.yml is not loaded, every current setting is kept unchanged.
     */
    public void reload() {
        ConfigFile cfg = core.configs().get("finance.yml");
        if (cfg == null) {
            return;
        }
        enabled = cfg.getBool("finance.enabled", true);
        // Falls back to the core default currency when the file names none.
        currencyId = cfg.getString("finance.currency", core.currencies().defaultId());
        tickIntervalMillis = cfg.getMillis("finance.tick-interval", 300_000L);
        feePercent = cfg.getDouble("finance.fee-percent", 0.5);
        feeMinimum = cfg.getDecimal("finance.fee-minimum", BigDecimal.ONE);
        // The last two arguments are the allowed range; event duration below is bounded the same
        // way to 1..200 ticks.
        historyPoints = cfg.getInt("finance.history-points", 96, 8, 512);
        eventChance = cfg.getDouble("finance.event-chance", 0.04);
        eventDurationTicks = cfg.getInt("finance.event-duration-ticks", 6, 1, 200);
        announceEvents = cfg.getBool("finance.announce-events", true);

        companiesEnabled = cfg.getBool("finance.company.enabled", true);
        companyCost = cfg.getDecimal("finance.company.creation-cost", BigDecimal.valueOf(50_000));
        companyMinCapital = cfg.getDecimal("finance.company.min-capital", BigDecimal.valueOf(10_000));
        companyMinShares = cfg.getInt("finance.company.min-shares", 100, 1, 1_000_000);
        companyMaxShares = cfg.getInt("finance.company.max-shares", 1_000_000, 1, 1_000_000_000);
        dividendIntervalMillis = cfg.getMillis("finance.company.dividend-interval", 86_400_000L);
        maxDividendPercent = cfg.getDouble("finance.company.max-dividend-percent", 25.0);
        fairValuePull = cfg.getDouble("finance.company.fair-value-pull", 0.05);
        // External price settings are re-read on every reload, which also forces an immediate
        // poll.
        reloadRealPrices(cfg);
    }

    /** Re-read the external reference price settings and re-point the feed in place. */
    private void reloadRealPrices(ConfigFile cfg) {
        String p = "finance.real-prices.";
        // An empty host list falls back to the feed's built-in host list.
        List<String> hosts = cfg.getStringList(p + "hosts");
        RealPriceFeed.Settings settings = new RealPriceFeed.Settings(
                cfg.getBool(p + "enabled", false),
                hosts.isEmpty() ? RealPriceFeed.DEFAULT_HOSTS : hosts,
                cfg.getMillis(p + "refresh", 60_000L),
                cfg.getMillis(p + "timeout", 5_000L),
                cfg.getString(p + "quote", "USDT"),
                cfg.getDecimal(p + "price-multiplier", BigDecimal.ONE));

        // Targets are keyed by the lower-cased config key, matching the asset ids seedFromConfig
        // creates; for example, key Btc with real-symbol btc becomes target id btc with symbol
        // BTC.
        Map<String, RealPriceFeed.Target> targets = new LinkedHashMap<>();
        ConfigurationSection section = cfg.section("assets");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String symbol = cfg.getString("assets." + key + ".real-symbol", "").trim();
                // Assets without a real-symbol stay on the simulation and get no target.
                if (symbol.isEmpty()) {
                    continue;
                }
                targets.put(key.toLowerCase(Locale.ROOT), new RealPriceFeed.Target(
                        symbol.toUpperCase(Locale.ROOT),
                        cfg.getDecimal("assets." + key + ".price-multiplier", BigDecimal.ONE)));
            }
        }
        // The same feed instance is reconfigured, so the transport built in the constructor keeps
        // being used.
        realPrices.configure(settings, targets);
        // Mark any fetch in flight as outdated and make the next poll run at once.
        realReloads.incrementAndGet();
        // Zero means the one-second poller finds the next poll due straight away.
        realDue = 0L;
    }

    /**
     * Inserts a row for every configured asset that has neither a stored row nor an in-memory
     * entry.
     */
    private void seedFromConfig() {
        ConfigFile cfg = core.configs().get("finance.yml");
        if (cfg == null) {
            return;
        }
        ConfigurationSection section = cfg.section("assets");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Skipping ids already loaded keeps stored prices from being overwritten by the
            // configured start price.
            String id = key.toLowerCase(Locale.ROOT);
            if (assets.containsKey(id)) {
                continue;
            }
            String p = "assets." + key + ".";
            // Defaults to 100 when no price is configured; day fields below are passed as null and
            // left to the Asset constructor.
            BigDecimal start = cfg.getDecimal(p + "price", BigDecimal.valueOf(100));
            Asset asset = new Asset(
                    id,
                    cfg.getEnum(p + "kind", Asset.Kind.class, Asset.Kind.CRYPTO),
                    cfg.getString(p + "symbol", id.toUpperCase(Locale.ROOT)),
                    cfg.getString(p + "display", key),
                    cfg.getMaterial(p + "icon", Material.SUNFLOWER),
                    start,
                    null,
                    null,
                    null,
                    null,
                    cfg.getDouble(p + "volatility", 0.8),
                    cfg.getDouble(p + "drift", 0.0),
                    cfg.getDouble(p + "liquidity", 250_000.0),
                    cfg.getDecimal(p + "min-price", new BigDecimal("0.00000001")),
                    cfg.getDecimal(p + "max-price", BigDecimal.ZERO),
                    cfg.getDecimal(p + "supply", BigDecimal.valueOf(21000)),
                    true,
                    null);
            assets.put(id, asset);
            // The new row is written with no event and an event end of zero.
            insert(asset);
        }
    }

    public void startTasks() {
        // Short configured intervals are raised to 30 seconds; a setting of 10 seconds still ticks
        // every 30, while dt in tick() uses the configured value.
        long interval = Math.max(30_000L, tickIntervalMillis);
        // Only the primary drives the simulation and the external poll; every other server only
        // reads.
        if (core.sync().primary()) {
            core.scheduler().asyncTimer(() -> {
                try {
                    // Exceptions are reported rather than thrown, so one failed tick does not end
                    // the repeating task.
                    tick();
                } catch (Exception ex) {
                    core.errors().report(ex, "market tick");
                }
            }, interval, interval);
            // The reference source is polled on wall-clock time and not from the
            // market tick, which may be minutes apart. The first poll runs a few
            // seconds after start.
            realDue = System.currentTimeMillis() + 5_000;
            // The one-second timer only checks realDue; the real work happens when the due time is
            // reached.
            core.scheduler().asyncTimer(this::pollRealPrices, 1000L, 1000L);
        } else {
            core.scheduler().asyncTimer(() -> {
                try {
                    // Refresh failures are reported and the next run still follows fifteen seconds
                    // later.
                    refreshRemote();
                } catch (Exception ex) {
                    core.errors().report(ex, "market refresh");
                }
            }, 15_000L, 15_000L);
        }
    }

    /** Called every second; does nothing until the next poll is due. */
    private void pollRealPrices() {
        // Both the stop flag and the due time are checked before claiming the busy flag.
        if (stopped || System.currentTimeMillis() < realDue) {
            return;
        }
        // Single-flight: a slow fetch must not get a second one stacked onto it.
        if (!realBusy.compareAndSet(false, true)) {
            return;
        }
        // Snapshot of the reload counter, compared in the finally block to detect a reload during
        // the fetch.
        long generation = realReloads.get();
        // Used as the delay when refresh throws before returning its own delay.
        long wait = 30_000L;
        try {
            // On the first poll, read back the stored quote times and clear the
            // stored bindings.
            if (!realMetaReady) {
                // Runs on the first poll only, so stored quote times are restored before the feed
                // decides anything.
                resetRealMeta();
                realMetaReady = true;
            }
            // The feed receives the primary flag and an id lookup into the live asset map; it
            // returns what was released, what changed and when to poll next.
            RealPriceFeed.Round round = realPrices.refresh(core.sync().primary(), assets::get);
            wait = round.nextDelayMillis();
            for (Asset released : round.released()) {
                // Released assets lose their stored binding so other servers stop treating them as
                // followed.
                forgetReal(released);
            }
            for (Asset changed : round.changed()) {
                // Changed prices are written to the asset row and the binding is rewritten with
                // the new quote time.
                save(changed);
                rememberReal(changed);
            }
        } catch (Exception ex) {
            core.errors().report(ex, "real prices");
        } finally {
            // A reload that raced the fetch changed the settings underneath it,
            // so the next poll runs at once.
            boolean stale = realReloads.get() != generation;
            // Re-arm even when the fetch itself died: otherwise one transient
            // error makes due permanently true and the poller runs every second.
            realDue = stale ? 0L : System.currentTimeMillis() + wait;
            // Cleared last, after realDue is set, so the next poll sees the new due time.
            realBusy.set(false);
        }
    }

    /** Restore each asset's last quote time from the stored bindings, then drop them all. */
    private void resetRealMeta() {
        // The stored value array is symbol then millis; an unparsable millis restores as zero,
        // which reads as waiting for a first quote.
        for (Map.Entry<String, String[]> bound : readRealMeta().entrySet()) {
            Asset asset = assets.get(bound.getKey());
            if (asset != null) {
                asset.realAt(parseLong(bound.getValue()[1]));
            }
        }
        Database db = core.database();
        // All stored bindings are deleted after the times are restored, so only assets that change
        // again get a binding back.
        db.update("DELETE FROM " + db.tMeta + " WHERE k LIKE ?", REAL_META + "%");
    }

    /**
     * Set by shutdown from another thread; volatile so the poller sees it.
     */
    private volatile boolean stopped;

    /**
     * Deletes only the one meta row for this asset, keyed by id.
     */
    private void forgetReal(Asset asset) {
        Database db = core.database();
        // Keyed on the asset id alone.
        db.update("DELETE FROM " + db.tMeta + " WHERE k = ?", REAL_META + asset.id());
    }

    /** The persisted binding, written as {@code SYMBOL@millis}. */
    private void rememberReal(Asset asset) {
        String symbol = asset.realSymbol();
        // An asset whose followed symbol is gone has its binding removed instead of written.
        if (symbol == null) {
            forgetReal(asset);
            return;
        }
        Database db = core.database();
        // Upsert on the meta key; for example symbol XYZ quoted at 12345 ms is stored as
        // XYZ@12345.
        db.update("INSERT INTO " + db.tMeta + " (k, v) VALUES (?, ?) "
                        + "ON DUPLICATE KEY UPDATE v = VALUES(v)",
                REAL_META + asset.id(),
                symbol + "@" + asset.realAt());
    }

    /** Every binding we wrote, keyed by asset ID. */
    private Map<String, String[]> readRealMeta() {
        // Builds an asset-id to symbol-and-millis map from every meta row under the prefix.
        Database db = core.database();
        Map<String, String[]> out = new HashMap<>();
        db.query("SELECT k, v FROM " + db.tMeta + " WHERE k LIKE ?", rows -> {
            String key = rows.getString(1);
            String value = rows.getString(2);
            if (key == null || value == null || !key.startsWith(REAL_META)) {
                return null;
            }
            // The split is at the last @, so a value like A@B@99 yields symbol A@B and millis 99.
            int at = value.lastIndexOf('@');
            // No @ at all, or one at position zero (an empty symbol), skips the row.
            if (at <= 0) {
                return null;
            }
            out.put(key.substring(REAL_META.length()),
                    new String[]{value.substring(0, at), value.substring(at + 1)});
            return null;
        }, REAL_META + "%");
        return out;
    }

    /**
     * Trims, and returns zero for any text that is not a whole number.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /** The lore key for an asset's external price: still waiting for the first
     * quote, a quote older than the stale threshold, or a fresh one. */
    public String realLoreKey(Asset asset) {
        // A stamp of zero or less means no quote has been seen yet.
        long stamp = asset.realAt();
        if (stamp <= 0) {
            return "finance.real-waiting-lore";
        }
        // For example, with a stale threshold of 120000 ms, a quote 200000 ms old selects the
        // stale key.
        return System.currentTimeMillis() - stamp > realPrices.staleAfterMillis()
                ? "finance.real-stale-lore" : "finance.real-lore";
    }

    /**
     * Formats how old the last quote is; no quote gives a zero duration, and a stamp ahead of this
     * clock is clamped to zero.
     */
    public String realAge(Asset asset) {
        long stamp = asset.realAt();
        Duration age = Duration.ofMillis(stamp <= 0
                ? 0L : Math.max(0L, System.currentTimeMillis() - stamp));
        return TimeUtil.compact(age);
    }

    /** Reload prices, day state and events written by the primary server, along
     * with the external price bindings. */
    public void refreshRemote() {
        // Bindings are read first so each asset's followed state is set before its price is
        // applied below.
        Database db = core.database();
        Map<String, String[]> real = readRealMeta();
        db.query("SELECT id, price, prev_close, open_price, supply, event_kind, event_until FROM "
                        + db.tAssets,
                rows -> {
                    // Only assets already in memory are updated; a row added elsewhere is not
                    // picked up until the next load.
                    Asset asset = assets.get(rows.getString(1));
                    if (asset == null) {
                        return null;
                    }
                    String[] binding = real.get(asset.id());
                    // An asset with no binding row is no longer treated as followed.
                    asset.realSymbol(binding == null ? null : binding[0]);
                    asset.realAt(binding == null ? 0L : parseLong(binding[1]));
                    // Followed assets take the stored price through realPrice and others through
                    // price, matching how each kind is set on the primary.
                    if (asset.followsReal()) {
                        asset.realPrice(rows.getBigDecimal(2));
                    } else {
                        asset.price(rows.getBigDecimal(2));
                    }
                    asset.prevClose(rows.getBigDecimal(3));
                    asset.openPrice(rows.getBigDecimal(4));
                    asset.supply(rows.getBigDecimal(5));
                    asset.event(rows.getString(6), rows.getLong(7));
                    return null;
                });
    }

    /** Reload one owner's holdings from the database. */
    public void reloadHoldings(String owner) {
        // Builds a fresh map first and swaps it in whole, so readers never see a half-loaded set.
        Database db = core.database();
        Map<String, Holding> fresh = new ConcurrentHashMap<>();
        db.query("SELECT asset_id, units, avg_price FROM " + db.tHoldings + " WHERE owner = ?",
                rows -> {
                    Holding holding = new Holding(owner, rows.getString(1),
                            rows.getBigDecimal(2), rows.getBigDecimal(3));
                    fresh.put(holding.assetId(), holding);
                    return null;
                }, owner);
        // No rows removes the owner's entry; holding() recreates an empty one when next asked.
        if (fresh.isEmpty()) {
            holdings.remove(owner);
        } else {
            holdings.put(owner, fresh);
        }
    }

    /**
     * Sets the stop flag before closing the feed so the poller returns early, then writes every
     * asset row.
     */
    public void shutdown() {
        stopped = true;
        realPrices.close();
        saveAll();
    }

    // Market tick

    public boolean enabled() {
        return enabled;
    }

    /**
     * Resolved on each call so a changed currency id takes effect after reload.
     */
    public Currency currency() {
        return core.currencies().get(currencyId);
    }

    /**
     * Runs on the primary's timer; a disabled module skips the whole tick, including order
     * matching and saving.
     */
    public void tick() {
        if (!enabled) {
            return;
        }
        // The tick's fraction of a 365-day year.
        double dt = tickIntervalMillis / (365 * 86_400_000.0);
        long now = System.currentTimeMillis();
        // lastDayReset starts at zero, so the first tick after start always counts as a new day.
        boolean newDay = now - lastDayReset > 86_400_000L;

        for (Asset asset : assets.values()) {
            if (!asset.enabled()) {
                continue;
            }
            // Followed assets skip events and the simulation step but still get a history point
            // and the day roll below.
            if (asset.followsReal()) {
                // A followed asset's price comes from the external feed; only a
                // leftover event is cleared.
                if (asset.eventKind() != null) {
                    asset.event(null, 0);
                }
            } else {
                // Expire a finished event, otherwise maybe roll a new one.
                if (asset.eventKind() != null && asset.eventUntil() <= now) {
                    asset.event(null, 0);
                } else if (!asset.inEvent()) {
                    MarketSimulator.Event event = simulator.roll(eventChance);
                    if (event != null) {
                        // With 6 ticks of 300000 ms the event ends 1800000 ms (30 minutes) from
                        // now.
                        asset.event(event.name(),
                                now + eventDurationTicks * tickIntervalMillis);
                        if (announceEvents) {
                            announce(asset, event);
                        }
                    }
                }

                // The random step uses the asset's own volatility and drift with the year fraction
                // dt.
                BigDecimal next = simulator.step(asset, dt);
                asset.price(next);

                // A company share price also drifts toward the book value per share.
                if (asset.kind() == Asset.Kind.COMPANY && asset.companyId() != null) {
                    Company company = companies.get(asset.companyId());
                    if (company != null) {
                        asset.price(simulator.towardsFairValue(asset,
                                company.bookValuePerShare(), fairValuePull));
                    }
                }
            }

            // Every enabled asset gets a point each tick, capped at historyPoints.
            asset.pushHistory(asset.price(), historyPoints);

            if (newDay) {
                // The closing price becomes the previous close before the day's high, low and open
                // are reset.
                asset.prevClose(asset.price());
                asset.resetDay();
            }
        }
        if (newDay) {
            // Set once after the loop so every asset rolls over in the same tick.
            lastDayReset = now;
        }
        // Orders are matched against the prices just computed, and saveAll afterwards also
        // persists the price moves that fills cause.
        executeOrders();
        saveAll();
        writeCandles(now);
    }

    /**
     * The broadcast runs on the global scheduler, and the price is formatted with the JVM default
     * locale.
     */
    private void announce(Asset asset, MarketSimulator.Event event) {
        core.scheduler().global(() -> core.messages().broadcast(
                "finance.event." + event.name().toLowerCase(Locale.ROOT),
                "asset", asset.display(),
                "symbol", asset.symbol(),
                "price", currency().format(asset.price(), Locale.getDefault())));
    }

    /**
     * One candle row per enabled asset per tick, with volume always written as zero.
     */
    private void writeCandles(long ts) {
        Database db = core.database();
        for (Asset asset : assets.values()) {
            if (!asset.enabled()) {
                continue;
            }
            db.update("INSERT INTO " + db.tAssetHistory
                    + " (asset_id, ts, open_price, high_price, low_price, close_price, volume)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 0)",
                    asset.id(), ts, asset.openPrice(), asset.dayHigh(), asset.dayLow(), asset.price());
        }
        // Cull history the chart can no longer reach, so the table stays bounded.
        long horizon = ts - tickIntervalMillis * historyPoints * 2L;
        db.update("DELETE FROM " + db.tAssetHistory + " WHERE ts < ?", horizon);
    }

    // Trading

    public record TradeResult(Outcome outcome, BigDecimal units, BigDecimal total, BigDecimal fee) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    public enum Outcome {
        OK, DISABLED, UNKNOWN_ASSET, SUSPENDED, TOO_SMALL, NOT_ENOUGH_MONEY, NOT_ENOUGH_UNITS, LIMIT, ERROR
    }

    /** Spend {@code money} to buy asset units; the fee comes out of that amount. */
    public TradeResult buy(Player player, Asset asset, BigDecimal money) {
        if (!enabled) {
            return new TradeResult(Outcome.DISABLED, null, null, null);
        }
        if (asset == null) {
            return new TradeResult(Outcome.UNKNOWN_ASSET, null, null, null);
        }
        if (!asset.enabled()) {
            return new TradeResult(Outcome.SUSPENDED, null, null, null);
        }
        if (money == null || money.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }

        Currency c = currency();
        // Truncated to the currency's decimals, so with two decimals 10.129 becomes 10.12 and
        // 0.004 becomes zero and is rejected.
        money = money.setScale(c.decimals(), RoundingMode.DOWN);
        if (money.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }
        // At 0.5 % and a minimum of 1, spending 100 gives a fee of 1 (0.5 raised to the minimum)
        // and 99 actually spent.
        BigDecimal fee = fee(money, player);
        BigDecimal spent = money.subtract(fee);
        if (spent.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }

        // The cap check and the fill both use the spent amount after the fee.
        if (!simulator.withinCap(asset, spent, true)) {
            return new TradeResult(Outcome.LIMIT, null, null, null);
        }
        MarketSimulator.Fill fill = simulator.fill(asset, spent, true);
        // A fill too small to produce any units is rejected before any money moves.
        BigDecimal units = MarketSimulator.units(spent, fill);
        if (units.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }

        // The full amount, fee included, is withdrawn; nothing changes in holdings until this
        // succeeds.
        TxResult paid = core.economy().withdraw(
                player.getUniqueId().toString(), c.id(), money, TxType.INVEST, "finance:buy " + asset.symbol());
        if (!paid.ok()) {
            return new TradeResult(Outcome.NOT_ENOUGH_MONEY, null, null, paid.missing());
        }
        // The fee is logged as its own transaction; it is not deposited to any account here.
        if (fee.signum() > 0) {
            core.transactions().record(
                    TxType.MARKET_FEE, c.id(), fee, player.getUniqueId().toString(), null, "finance:fee " + asset.symbol());
        }

        // Book at the fill price rather than the post-trade price.
        BigDecimal fillPrice = fill.price();
        // Units are booked at the fill price, and the holding row is written straight away.
        holding(player.getUniqueId().toString(), asset.id()).add(units, fillPrice);
        saveHolding(player.getUniqueId().toString(), asset.id());
        // A followed asset's price is set only by the external feed.
        if (!asset.followsReal()) {
            asset.price(fill.after());
            save(asset);
        }

        announce(player, asset, true, units, fillPrice, money, fee, BigDecimal.ZERO, c);
        // The total reported is the full amount withdrawn, fee included.
        return new TradeResult(Outcome.OK, units, money, fee);
    }

    /**
     * Sell {@code units} of an asset. The proceeds minus the fee are deposited to
     * the seller. Realised P&amp;L is computed against the holding's average price
     * and passed on with the trade event.
     */
    public TradeResult sell(Player player, Asset asset, BigDecimal units) {
        // Unlike buy, the amount is checked before the asset's enabled flag, so a zero amount on a
        // suspended asset reports TOO_SMALL.
        if (!enabled) {
            return new TradeResult(Outcome.DISABLED, null, null, null);
        }
        if (asset == null) {
            return new TradeResult(Outcome.UNKNOWN_ASSET, null, null, null);
        }
        if (units == null || units.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }
        if (!asset.enabled()) {
            return new TradeResult(Outcome.SUSPENDED, null, null, null);
        }

        String owner = player.getUniqueId().toString();
        Holding holding = holding(owner, asset.id());
        if (holding.units().compareTo(units) < 0) {
            // On shortfall the result carries the units actually held, so the caller can show
            // them.
            return new TradeResult(Outcome.NOT_ENOUGH_UNITS, holding.units(), null, null);
        }

        Currency c = currency();
        // The notional is units at the current price, and the same figure feeds the fill below.
        if (!simulator.withinCap(asset, units.multiply(asset.price(), MC), false)) {
            return new TradeResult(Outcome.LIMIT, null, null, null);
        }
        MarketSimulator.Fill fill = simulator.fill(asset, units.multiply(asset.price(), MC), false);
        // Gross proceeds are rounded to the currency's decimals inside proceeds.
        BigDecimal gross = MarketSimulator.proceeds(units, fill, c.decimals());
        BigDecimal fee = fee(gross, player);
        // Gross 50 at 0.5 % gives 0.25, raised to the minimum of 1; gross 0.8 caps the fee at 0.8,
        // net is zero, and the sale is refused.
        BigDecimal net = gross.subtract(fee);
        if (net.signum() <= 0) {
            return new TradeResult(Outcome.TOO_SMALL, null, null, null);
        }

        // Realised P&L is the fill price against the cost basis.
        BigDecimal fillPrice = fill.price();
        // Selling 3 units filled at 12 against an average of 10 realises 6, truncated to the
        // currency's decimals.
        BigDecimal realised = fillPrice.subtract(holding.avgPrice())
                .multiply(units, MC).setScale(c.decimals(), RoundingMode.DOWN);

        // If the deposit fails, the holding and price are untouched and the outcome is LIMIT.
        if (!core.economy().deposit(owner, c.id(), net, TxType.DIVEST, "finance:sell " + asset.symbol()).ok()) {
            return new TradeResult(Outcome.LIMIT, null, null, null);
        }
        // Units are taken only after the proceeds were paid.
        holding.remove(units);
        if (fee.signum() > 0) {
            core.transactions().record(TxType.MARKET_FEE, c.id(), fee, owner, null, "finance:fee " + asset.symbol());
        }
        saveHolding(owner, asset.id());

        // See buy().
        if (!asset.followsReal()) {
            asset.price(fill.after());
            save(asset);
        }

        announce(player, asset, false, units, fillPrice, net, fee, realised, c);
        return new TradeResult(Outcome.OK, units, net, fee);
    }

    /**
     * Fires the public trade event after the trade is settled; any throwable from listeners is
     * logged so it cannot undo or abort the finished trade.
     */
    private void announce(Player player, Asset asset, boolean buy, BigDecimal units,
                          BigDecimal price, BigDecimal total, BigDecimal fee, BigDecimal realised, Currency c) {
        try {
            Bukkit.getPluginManager().callEvent(new AssetTradeEvent(
                    player, asset.id(), asset.symbol(), asset.kind().name(),
                    buy, units, price, total, fee, realised, c.id()));
        } catch (Throwable bad) {
            core.logger().warning("[finance] a listener of AssetTradeEvent misbehaved: " + bad);
        }
    }

    /**
     * A null player gets no bypass and pays the normal fee.
     */
    private BigDecimal fee(BigDecimal amount, Player player) {
        if (player != null && player.hasPermission("shadoweconomy.bypass.tax")) {
            return BigDecimal.ZERO;
        }
        Currency c = currency();
        // The percent fee is kept to six decimals, then raised to the minimum, capped at the
        // amount itself, and rounded by the currency.
        BigDecimal fee = amount.multiply(BigDecimal.valueOf(feePercent))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
        return c.round(fee.max(feeMinimum).min(amount));
    }

    // Orders

    public long placeOrder(Player player, Asset asset, boolean buy, BigDecimal units, BigDecimal limit) {
        // Stores an OPEN row and returns its generated id; no money or units are reserved now,
        // they are taken only when the order fills.
        Database db = core.database();
        return db.insert("INSERT INTO " + db.tOrders
                        + " (owner, asset_id, side, units, limit_price, state, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, 'OPEN', ?)",
                player.getUniqueId().toString(), asset.id(), buy ? "BUY" : "SELL",
                units, limit, System.currentTimeMillis());
    }

    /**
     * Newest first, filtered by owner and by one exact state.
     */
    public List<Order> ordersOf(String owner, String state) {
        Database db = core.database();
        return db.query("SELECT id, owner, asset_id, side, units, limit_price, state, created_at FROM "
                        + db.tOrders + " WHERE owner = ? AND state = ? ORDER BY created_at DESC",
                rows -> new Order(rows.getLong(1), rows.getString(2), rows.getString(3),
                        "BUY".equals(rows.getString(4)), rows.getBigDecimal(5), rows.getBigDecimal(6),
                        rows.getString(7), rows.getLong(8)),
                owner, state);
    }

    /**
     * Only an OPEN order of that owner can be cancelled; the result is true when a row changed.
     */
    public boolean cancelOrder(String owner, long id) {
        Database db = core.database();
        return db.update("UPDATE " + db.tOrders + " SET state = 'CANCELLED' WHERE id = ? AND owner = ? AND state = 'OPEN'",
                id, owner) > 0;
    }

    public record Order(long id, String owner, String assetId, boolean buy,
                        BigDecimal units, BigDecimal limitPrice, String state, long createdAt) {
    }

    /** Fill every open limit order whose price the simulated book now crosses. */
    private void executeOrders() {
        // Each state change requires the row to still be in the state it was seen
        // in, so a cancellation in between is not overwritten.
        Database db = core.database();
        // Loads open orders of every owner in one query.
        List<Order> open = db.query("SELECT id, owner, asset_id, side, units, limit_price, state, created_at FROM "
                + db.tOrders + " WHERE state = 'OPEN'",
                rows -> new Order(rows.getLong(1), rows.getString(2), rows.getString(3),
                        "BUY".equals(rows.getString(4)), rows.getBigDecimal(5), rows.getBigDecimal(6),
                        rows.getString(7), rows.getLong(8)));
        for (Order order : open) {
            Asset asset = assets.get(order.assetId());
            // Orders for unknown or disabled assets stay OPEN and are tried again next tick.
            if (asset == null || !asset.enabled()) {
                continue;
            }
            BigDecimal notional = order.units().multiply(asset.price(), MC);
            // An order over the simulator's size cap is cancelled outright rather than retried.
            if (!simulator.withinCap(asset, notional, order.buy())) {
                db.update("UPDATE " + db.tOrders + " SET state = 'CANCELLED'"
                        + " WHERE id = ? AND state = 'OPEN'", order.id());
                continue;
            }
            MarketSimulator.Fill fill = simulator.fill(asset, notional, order.buy());
            // A buy fills when the fill price is at or below its limit, a sell at or above; a buy
            // limited at 10 fills at 9.8, a sell limited at 10 does not.
            boolean crossed = order.buy()
                    ? fill.price().compareTo(order.limitPrice()) <= 0
                    : fill.price().compareTo(order.limitPrice()) >= 0;
            if (!crossed) {
                continue;
            }
            // Claiming the row as FILLING only succeeds if it is still OPEN.
            if (db.update("UPDATE " + db.tOrders + " SET state = 'FILLING'"
                    + " WHERE id = ? AND state = 'OPEN'", order.id()) <= 0) {
                // A cancellation landed between the scan and here.
                continue;
            }

            Currency c = currency();
            Player player = playerOf(order.owner());
            if (order.buy()) {
                // Cost rounds up, and the fee is charged on top; 2 units at 9.8 cost 19.60 plus a
                // minimum fee of 1, withdrawing 20.60.
                BigDecimal cost = order.units().multiply(fill.price(), MC)
                        .setScale(c.decimals(), RoundingMode.UP);
                BigDecimal fee = fee(cost, player);
                TxResult paid = core.economy().withdraw(
                        order.owner(), c.id(), cost.add(fee), TxType.INVEST, "finance:limit-buy " + asset.symbol());
                // The row is cancelled from FILLING with no state guard, since this tick holds it.
                if (!paid.ok()) {
                    // A buyer who cannot pay loses the order.
                    db.update("UPDATE " + db.tOrders + " SET state = 'CANCELLED' WHERE id = ?", order.id());
                    continue;
                }
                if (fee.signum() > 0) {
                    core.transactions().record(TxType.MARKET_FEE, c.id(), fee, order.owner(), null, "finance:fee " + asset.symbol());
                }
                holding(order.owner(), asset.id()).add(order.units(), fill.price());
            } else {
                Holding holding = holding(order.owner(), asset.id());
                // The seller must still hold all units at fill time, or the order is cancelled.
                if (holding.units().compareTo(order.units()) < 0) {
                    db.update("UPDATE " + db.tOrders + " SET state = 'CANCELLED' WHERE id = ?", order.id());
                    continue;
                }
                BigDecimal gross = MarketSimulator.proceeds(order.units(), fill, c.decimals());
                BigDecimal fee = fee(gross, player);
                BigDecimal net = gross.subtract(fee);
                // A zero net or a failed deposit cancels the order; the holding is reduced only
                // after a successful deposit.
                if (net.signum() <= 0
                        || !core.economy().deposit(order.owner(), c.id(), net, TxType.DIVEST, "finance:limit-sell " + asset.symbol()).ok()) {
                    db.update("UPDATE " + db.tOrders + " SET state = 'CANCELLED' WHERE id = ?", order.id());
                    continue;
                }
                if (fee.signum() > 0) {
                    core.transactions().record(TxType.MARKET_FEE, c.id(), fee, order.owner(), null, "finance:fee " + asset.symbol());
                }
                holding.remove(order.units());
            }
            // Only simulated prices move with fills; the asset row is written by saveAll later in
            // tick.
            if (!asset.followsReal()) {
                asset.price(fill.after());
            }
            saveHolding(order.owner(), asset.id());
            // FILLED marks the order as waiting for notifyFilledOrders, which moves it to DONE.
            db.update("UPDATE " + db.tOrders + " SET state = 'FILLED' WHERE id = ?", order.id());
        }
    }

    /** Resolve an owner key back to an online player, or {@code null} when the
     * key is not a player id or the player is offline. */
    private static Player playerOf(String owner) {
        UUID uuid = Ids.parse(owner);
        return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    /** Tell a player about any of their limit orders that have filled. */
    public void notifyFilledOrders(Player player) {
        // The query runs off the main thread; each message is scheduled on the player's own
        // scheduler.
        core.scheduler().async(() -> {
            String owner = player.getUniqueId().toString();
            List<Order> filled = ordersOf(owner, "FILLED");
            if (filled.isEmpty()) {
                return;
            }
            Database db = core.database();
            for (Order order : filled) {
                Asset asset = assets.get(order.assetId());
                // The message shows the order's limit price, not the price it filled at.
                core.scheduler().entity(player, () -> core.messages().send(player,
                        order.buy() ? "finance.order-filled-buy" : "finance.order-filled-sell",
                        "asset", asset == null ? order.assetId() : asset.display(),
                        "units", order.units().toPlainString(),
                        "price", order.limitPrice().toPlainString()));
                // Marked DONE right after the message is scheduled, so each fill is reported once.
                db.update("UPDATE " + db.tOrders + " SET state = 'DONE' WHERE id = ?", order.id());
            }
        });
    }

    // Companies

    public enum CompanyOutcome {
        OK, DISABLED, EXISTS, BAD_NAME, BAD_SHARES, NOT_ENOUGH_MONEY, NOT_FOUND,
        NOT_YOURS, TOO_SOON, TOO_MUCH, ERROR
    }

    /**
     * Found a company. The founder pays {@code creationCost + capital}; the
     * capital goes into the company's account and treasury. Half the shares are
     * kept by the founder.
     */
    public CompanyOutcome createCompany(Player player, String name, long shares, BigDecimal capital) {
        // The name checks, share range and capital minimum all run before any money moves.
        if (!enabled || !companiesEnabled) {
            return CompanyOutcome.DISABLED;
        }
        // Lower-cases and strips everything but letters and digits, so Acme Corp! becomes
        // acmecorp.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (name.length() > 48 || id.length() < 3 || id.length() > 16) {
            return CompanyOutcome.BAD_NAME;
        }
        // The id must be free both as a company and as an asset, since the share asset reuses it.
        if (companies.containsKey(id) || assets.containsKey(id)) {
            return CompanyOutcome.EXISTS;
        }
        // The symbol is the first six characters of the upper-cased raw name, spaces included, so
        // Acme Corp gives ACME C.
        String symbol = name.toUpperCase(Locale.ROOT).substring(0, Math.min(6, name.length()));
        if (assetBySymbol(symbol) != null) {
            return CompanyOutcome.EXISTS;
        }
        if (shares < companyMinShares || shares > companyMaxShares) {
            return CompanyOutcome.BAD_SHARES;
        }
        if (capital == null || capital.compareTo(companyMinCapital) < 0) {
            return CompanyOutcome.NOT_ENOUGH_MONEY;
        }

        Currency c = currency();
        // The founder pays capital plus the creation cost in one withdrawal.
        BigDecimal total = capital.add(companyCost);
        TxResult paid = core.economy().withdraw(
                player.getUniqueId().toString(), c.id(), total, TxType.COMPANY, "company:create " + id);
        if (!paid.ok()) {
            return CompanyOutcome.NOT_ENOUGH_MONEY;
        }
        // Only the capital goes to the company account; the creation cost is not deposited
        // anywhere here.
        core.economy().deposit(Ids.company(id), c.id(), capital, TxType.COMPANY, "company:capital " + id);

        // The initial share price is the capital divided by the share count.
        BigDecimal sharePrice = capital.divide(BigDecimal.valueOf(shares), 8, RoundingMode.HALF_UP);
        // Liquidity is twice the capital but at least 10000, so 10000 capital gives 20000.
        Asset asset = new Asset(id, Asset.Kind.COMPANY,
                name.toUpperCase(Locale.ROOT).substring(0, Math.min(6, name.length())),
                name, Material.PAPER,
                sharePrice, sharePrice, sharePrice, sharePrice, sharePrice,
                0.45, 0.0, Math.max(10_000, capital.doubleValue() * 2), new BigDecimal("0.00000001"),
                BigDecimal.ZERO, BigDecimal.valueOf(shares), true, id);
        assets.put(asset.id(), asset);
        insert(asset);

        // All shares start free and the founder's half is subtracted just below.
        Company company = new Company(id, name, player.getUniqueId().toString(), player.getName(),
                asset.id(), shares, shares, capital, 0.0, null, System.currentTimeMillis());
        companies.put(id, company);
        Database db = core.database();
        db.update("INSERT INTO " + db.tCompanies
                        + " (id, name, founder, founder_name, asset_id, shares_total, shares_free, "
                        + "treasury, dividend_rate, last_dividend, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, NULL, ?)",
                id, name, player.getUniqueId().toString(), player.getName(),
                asset.id(), shares, shares, capital, company.createdAt());

        // The founder keeps half the shares (at least one) at the initial price.
        long founderShares = Math.max(1, shares / 2);
        holding(player.getUniqueId().toString(), asset.id())
                .add(BigDecimal.valueOf(founderShares), sharePrice);
        company.sharesFree(shares - founderShares);
        saveHolding(player.getUniqueId().toString(), asset.id());
        saveCompany(company);

        return CompanyOutcome.OK;
    }

    /**
     * Only the founder or an admin may deposit; the amount is truncated to the currency's decimals
     * first.
     */
    public CompanyOutcome depositToCompany(Player player, Company company, BigDecimal amount) {
        if (company == null) {
            return CompanyOutcome.NOT_FOUND;
        }
        if (!company.founder().equals(player.getUniqueId().toString())
                && !player.hasPermission("shadoweconomy.finance.admin")) {
            return CompanyOutcome.NOT_YOURS;
        }
        Currency c = currency();
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount.setScale(c.decimals(), RoundingMode.DOWN);
        if (value.signum() <= 0) {
            return CompanyOutcome.NOT_ENOUGH_MONEY;
        }
        // The player is debited before the company account is credited and the treasury grows.
        TxResult paid = core.economy().withdraw(
                player.getUniqueId().toString(), c.id(), value, TxType.COMPANY, "company:deposit " + company.id());
        if (!paid.ok()) {
            return CompanyOutcome.NOT_ENOUGH_MONEY;
        }
        core.economy().deposit(Ids.company(company.id()), c.id(), value, TxType.COMPANY, "company:deposit " + company.id());
        company.addTreasury(value);
        saveCompany(company);
        return CompanyOutcome.OK;
    }

    /**
     * Pay a dividend out of the company treasury, split among the holders by the
     * number of shares they hold.
     */
    public CompanyOutcome payDividend(Player player, Company company, double percent) {
        if (company == null) {
            return CompanyOutcome.NOT_FOUND;
        }
        if (!company.founder().equals(player.getUniqueId().toString())
                && !player.hasPermission("shadoweconomy.finance.admin")) {
            return CompanyOutcome.NOT_YOURS;
        }
        // The percent must lie in the range above zero up to the configured maximum.
        if (percent <= 0 || percent > maxDividendPercent) {
            return CompanyOutcome.TOO_MUCH;
        }
        // A null lastDividend means no dividend yet, so the first one is never too soon.
        if (company.lastDividend() != null
                && System.currentTimeMillis() - company.lastDividend() < dividendIntervalMillis) {
            return CompanyOutcome.TOO_SOON;
        }

        Currency c = currency();
        // A treasury of 20000 at 5 % gives a pot of 1000, rounded by the currency.
        BigDecimal pot = company.treasury().multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), MC);
        pot = c.round(pot);
        if (pot.signum() <= 0) {
            return CompanyOutcome.TOO_MUCH;
        }

        // Collect every holder of the company's shares.
        BigDecimal totalHeld = BigDecimal.ZERO;
        Map<String, BigDecimal> holders = new LinkedHashMap<>();
        // Holders are found by scanning every owner's in-memory holdings for the company's asset.
        for (Map.Entry<String, Map<String, Holding>> entry : holdings.entrySet()) {
            Holding holding = entry.getValue().get(company.assetId());
            if (holding != null && !holding.empty()) {
                holders.put(entry.getKey(), holding.units());
                totalHeld = totalHeld.add(holding.units());
            }
        }
        // With no holders the call fails before any money is taken from the company.
        if (totalHeld.signum() <= 0) {
            return CompanyOutcome.ERROR;
        }

        // Take the pot from the company's own account; that is where it is held.
        if (!core.economy().withdraw(Ids.company(company.id()), c.id(), pot, TxType.DIVIDEND, "company:dividend " + company.id()).ok()) {
            return CompanyOutcome.TOO_MUCH;
        }
        for (Map.Entry<String, BigDecimal> holder : holders.entrySet()) {
            // Each share is pot times units over total units, truncated; 1000 with 50 of 200 units
            // held gives 250. Truncation can leave the shares summing to slightly less than the
            // pot.
            BigDecimal share = pot.multiply(holder.getValue(), MC)
                    .divide(totalHeld, c.decimals(), RoundingMode.DOWN);
            if (share.signum() <= 0) {
                continue;
            }
            core.economy().deposit(holder.getKey(), c.id(), share, TxType.DIVIDEND, "company:dividend " + company.id());
            // Tell holders who are online.
            UUID uuid = Ids.parse(holder.getKey());
            Player online = uuid == null ? null : Bukkit.getPlayer(uuid);
            if (online != null) {
                core.messages().send(online, "finance.dividend-received",
                        "company", company.name(),
                        "amount", c.format(share, core.messages().locale(online)));
            }
        }
        // The treasury drops by the full pot, and the payout time and percent are recorded.
        company.addTreasury(pot.negate());
        company.lastDividend(System.currentTimeMillis());
        company.dividendRate(percent);
        saveCompany(company);
        return CompanyOutcome.OK;
    }

    /**
     * Lookup is by lower-cased id; null gives null.
     */
    public Company company(String id) {
        return id == null ? null : companies.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Company> companies() {
        return companies.values();
    }

    /**
     * Exact match on the founder key, in map iteration order.
     */
    public List<Company> companiesOf(String founder) {
        List<Company> out = new ArrayList<>();
        for (Company company : companies.values()) {
            if (company.founder().equals(founder)) {
                out.add(company);
            }
        }
        return out;
    }

    // Holdings

    /** Add units to an owner's holding for an asset. */
    public void credit(String owner, Asset asset, BigDecimal units, BigDecimal unitPrice) {
        // Invalid input is ignored silently; this path does not check whether the module or asset
        // is enabled and does not change supply.
        if (owner == null || asset == null || units == null || units.signum() <= 0) {
            return;
        }
        // A null unit price books the units at the current market price.
        holding(owner, asset.id()).add(units,
                unitPrice == null ? asset.price() : unitPrice);
        saveHolding(owner, asset.id());
    }

    /**
     * Remove units from an owner's holding. Fails when the holder does not own
     * enough.
     */
    public boolean spend(String owner, Asset asset, BigDecimal units, String reason) {
        if (!enabled || asset == null || units == null || units.signum() <= 0) {
            return false;
        }
        Holding holding = holding(owner, asset.id());
        if (holding.units().compareTo(units) < 0) {
            return false;
        }
        holding.remove(units);
        saveHolding(owner, asset.id());
        // Supply is reduced only when it is positive, and is floored at zero; 100 minus 3 spent
        // gives 97.
        if (asset.supply() != null && asset.supply().signum() > 0) {
            asset.supply(asset.supply().subtract(units).max(BigDecimal.ZERO));
            save(asset);
        }
        // Logged with a zero amount; the units and symbol go into the reason text.
        core.transactions().record(TxType.DIVEST, currency().id(), BigDecimal.ZERO, owner, null,
                reason + " -" + units.stripTrailingZeros().toPlainString() + " " + asset.symbol());
        return true;
    }

    /**
     * Creates and stores an empty holding when none exists, so even a read adds map entries.
     */
    public Holding holding(String owner, String assetId) {
        return holdings.computeIfAbsent(owner, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(assetId, ignored -> new Holding(owner, assetId, BigDecimal.ZERO, BigDecimal.ZERO));
    }

    /** Every non-empty holding owned by a player, keyed by asset id. */
    public Map<String, BigDecimal> holdings(String owner) {
        // Empty holdings are skipped; an owner with no entry gets an empty map.
        Map<String, BigDecimal> out = new LinkedHashMap<>();
        Map<String, Holding> mine = holdings.get(owner);
        if (mine == null) {
            return out;
        }
        for (Holding holding : mine.values()) {
            if (!holding.empty()) {
                out.put(holding.assetId(), holding.units());
            }
        }
        return out;
    }

    /**
     * Non-empty holdings, sorted by current market value, largest first; a holding whose asset is
     * gone sorts as zero.
     */
    public List<Holding> portfolio(String owner) {
        List<Holding> out = new ArrayList<>();
        Map<String, Holding> mine = holdings.get(owner);
        if (mine == null) {
            return out;
        }
        for (Holding holding : mine.values()) {
            if (!holding.empty()) {
                out.add(holding);
            }
        }
        out.sort(Comparator.comparing((Holding h) -> {
            Asset a = assets.get(h.assetId());
            return a == null ? BigDecimal.ZERO : h.value(a.price());
        }).reversed());
        return out;
    }

    /** Total value of a player's portfolio at the current marks. */
    public BigDecimal portfolioValue(String owner) {
        // Sums at current prices and skips holdings whose asset is no longer in the map.
        BigDecimal total = BigDecimal.ZERO;
        for (Holding holding : portfolio(owner)) {
            Asset asset = assets.get(holding.assetId());
            if (asset != null) {
                total = total.add(holding.value(asset.price()));
            }
        }
        return total;
    }

    // Lookups

    public Asset asset(String id) {
        // Null gives null; the id is lower-cased first.
        return id == null ? null : assets.get(id.toLowerCase(Locale.ROOT));
    }

    public Asset assetBySymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        // An id match is tried first, then a case-insensitive scan of symbols that returns the
        // first match found.
        Asset direct = assets.get(symbol.toLowerCase(Locale.ROOT));
        if (direct != null) {
            return direct;
        }
        for (Asset asset : assets.values()) {
            if (asset.symbol().equalsIgnoreCase(symbol)) {
                return asset;
            }
        }
        return null;
    }

    public List<Asset> assets(Asset.Kind kind) {
        List<Asset> out = new ArrayList<>();
        for (Asset asset : assets.values()) {
            // A null kind returns every asset.
            if (kind != null && asset.kind() != kind) {
                continue;
            }
            out.add(asset);
        }
        return out;
    }

    /**
     * A live view of the map's values, not a copy.
     */
    public Collection<Asset> assets() {
        return assets.values();
    }

    public int assetCount() {
        return assets.size();
    }

    public long tickIntervalMillis() {
        return tickIntervalMillis;
    }

    public double feePercent() {
        return feePercent;
    }

    public BigDecimal companyCost() {
        return companyCost;
    }

    public BigDecimal companyMinCapital() {
        return companyMinCapital;
    }

    public boolean companiesEnabled() {
        return companiesEnabled;
    }

    /**
     * Writes the full asset row, with no event and an event end of zero.
     */
    private void insert(Asset a) {
        Database db = core.database();
        db.update("INSERT INTO " + db.tAssets
                        + " (id, kind, symbol, display, icon, price, prev_close, open_price, day_high, day_low,"
                        + " volatility, drift, liquidity, min_price, max_price, supply, enabled, company_id,"
                        + " event_kind, event_until)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 0)",
                a.id(), a.kind().name(), a.symbol(), a.display(), a.icon().name(),
                a.price(), a.prevClose(), a.openPrice(), a.dayHigh(), a.dayLow(),
                a.volatility(), a.drift(), a.liquidity(), a.minPrice(), a.maxPrice(),
                a.supply(), a.enabled() ? 1 : 0, a.companyId());
    }

    /**
     * Writes only the fields that change at runtime; id, kind, symbol, display, icon, liquidity,
     * price bounds and company link stay as inserted.
     */
    public void save(Asset a) {
        Database db = core.database();
        db.update("UPDATE " + db.tAssets
                        + " SET price = ?, prev_close = ?, open_price = ?, day_high = ?, day_low = ?,"
                        + " volatility = ?, drift = ?, supply = ?, enabled = ?, event_kind = ?, event_until = ?"
                        + " WHERE id = ?",
                a.price(), a.prevClose(), a.openPrice(), a.dayHigh(), a.dayLow(),
                a.volatility(), a.drift(), a.supply(), a.enabled() ? 1 : 0,
                a.eventKind(), a.eventUntil(), a.id());
    }

    /**
     * One UPDATE per asset, whether or not it changed.
     */
    private void saveAll() {
        for (Asset asset : assets.values()) {
            save(asset);
        }
    }

    /**
     * An empty holding deletes its row; otherwise the row is inserted or its units and average
     * price are updated.
     */
    private void saveHolding(String owner, String assetId) {
        Holding holding = holding(owner, assetId);
        Database db = core.database();
        if (holding.empty()) {
            db.update("DELETE FROM " + db.tHoldings + " WHERE owner = ? AND asset_id = ?", owner, assetId);
            return;
        }
        db.update("INSERT INTO " + db.tHoldings
                        + " (owner, asset_id, units, avg_price) VALUES (?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE units = VALUES(units), avg_price = VALUES(avg_price)",
                owner, assetId, holding.units(), holding.avgPrice());
    }

    /**
     * Updates the changing company fields only; founder, asset link, share total and creation time
     * stay as inserted.
     */
    private void saveCompany(Company c) {
        Database db = core.database();
        db.update("UPDATE " + db.tCompanies
                        + " SET name = ?, shares_free = ?, treasury = ?, dividend_rate = ?, last_dividend = ?"
                        + " WHERE id = ?",
                c.name(), c.sharesFree(), c.treasury(), c.dividendRate(), c.lastDividend(), c.id());
    }

}
