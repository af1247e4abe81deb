/*
 * Holds the main configuration as typed fields that load fills from a ConfigFile, one key per
 * field, and that the rest of the plugin reads through accessors with the same names. Each field
 * starts at the same default that load passes for its key. A null config, which load ignores, and
 * a config with none of the keys therefore produce the same values. Calling load again, as a full
 * reload does, overwrites every field in place, and the accessors return the new values from then
 * on.
 */
package net.lorletix.economy;

import java.math.BigDecimal;
import java.util.Locale;

import net.lorletix.economy.core.config.ConfigFile;

/**
 * Typed, null-safe access to the main configuration. Module switches default to
 * enabled, so a config without those keys still runs everything it can.
 */
public final class Settings {

    // modules
    private boolean shop = true;
    private boolean market = true;
    private boolean chestShop = true;
    private boolean district = true;
    private boolean finance = true;
    private boolean mining = true;
    private boolean specialShops = true;
    private boolean tokens = true;
    private boolean bank = true;
    private boolean trade = true;

    // economy
    private boolean startingBalanceOnFirstJoin = true;
    /**
     * The only economy switch that starts off: balances may go below zero only when
     * economy.allow-negative is set to true.
     */
    private boolean allowNegative;
    private boolean blockCreativeSelling = true;
    private boolean fireEvents = true;
    /**
     * Handed, together with currencies.yml, to the currency registry on enable and on every
     * reload; what it changes is decided there.
     */
    private BigDecimal compactFrom = BigDecimal.valueOf(1_000_000);
    private boolean payEnabled = true;
    private BigDecimal payMinimum = BigDecimal.ONE;
    /**
     * Zero by default, so transfers carry no tax unless economy.pay.tax-percent is set; it is a
     * double, while the money amounts are BigDecimal.
     */
    private double payTaxPercent;
    private String taxAccount = "server";
    /**
     * Every field ending in Millis holds milliseconds and is read through getMillis, so the 3000
     * here is three seconds.
     */
    private long payCooldownMillis = 3000L;
    private BigDecimal payConfirmAbove = BigDecimal.valueOf(100_000);

    // interest
    private boolean interestEnabled;
    /**
     * One hour in milliseconds; the plugin never schedules interest more often than once a minute,
     * whatever value is held here.
     */
    private long interestIntervalMillis = 3_600_000L;
    private double interestPercent = 0.5;
    private String interestCurrency = "coins";
    private BigDecimal interestMaxBalance = BigDecimal.valueOf(100_000);
    private boolean interestOnlyOnline = true;

    // baltop
    private long baltopRefreshMillis = 300_000L;
    /**
     * Unlike the other reads, load passes 3 and 1000 to getInt alongside this default of 100.
     */
    private int baltopSize = 100;

    // storage
    private long flushIntervalMillis = 20_000L;
    /**
     * Matched in upper case against ON/TRUE/YES and OFF/FALSE/NO when the sync bus opens; any
     * other value, AUTO included, lets the storage type decide.
     */
    private String syncMode = "AUTO";
    private boolean syncPrimary = true;
    /**
     * The value auto makes the plugin build the id from host name and port; any other non-blank
     * value is used as the id, cut to 48 characters.
     */
    private String syncServerId = "auto";
    private long syncPollMillis = 1500L;
    private long syncKeepMillis = 300_000L;

    // integrations
    private boolean vault = true;
    private boolean suite = true;
    private boolean placeholders = true;
    private String regionMode = "AUTO";

    // admin
    private boolean logTrades = true;
    private String soundSuccess = "entity.experience_orb.pickup";
    private String soundError = "block.note_block.bass";
    private String soundClick = "ui.button.click";
    private String soundBigPurchase = "entity.player.levelup";

    /**
     * Reads every setting from the given config, using the field initializers' defaults for
     * missing keys; it is called once during enable and again on each full reload.
     */
    public void load(ConfigFile main) {
        if (main == null) return; // keep previous/default values (fail-safe)
        shop = main.getBool("modules.shop", true);
        market = main.getBool("modules.market", true);
        chestShop = main.getBool("modules.chestshop", true);
        district = main.getBool("modules.district", true);
        finance = main.getBool("modules.finance", true);
        mining = main.getBool("modules.mining", true);
        specialShops = main.getBool("modules.special-shops", true);
        tokens = main.getBool("modules.tokens", true);
        bank = main.getBool("modules.bank", true);
        trade = main.getBool("modules.trade", true);

        startingBalanceOnFirstJoin = main.getBool("economy.starting-balance-on-first-join", true);
        allowNegative = main.getBool("economy.allow-negative", false);
        blockCreativeSelling = main.getBool("economy.block-creative-selling", true);
        fireEvents = main.getBool("economy.fire-events", true);
        compactFrom = main.getDecimal("economy.compact-format-from", BigDecimal.valueOf(1_000_000));
        payEnabled = main.getBool("economy.pay.enabled", true);
        payMinimum = main.getDecimal("economy.pay.minimum", BigDecimal.ONE);
        payTaxPercent = main.getDouble("economy.pay.tax-percent", 0);
        taxAccount = main.getString("economy.pay.tax-account", "server");
        payCooldownMillis = main.getMillis("economy.pay.cooldown", 3000L);
        payConfirmAbove = main.getDecimal("economy.pay.confirm-above", BigDecimal.valueOf(100_000));

        interestEnabled = main.getBool("economy.interest.enabled", false);
        interestIntervalMillis = main.getMillis("economy.interest.interval", 3_600_000L);
        interestPercent = main.getDouble("economy.interest.percent", 0.5);
        interestCurrency = main.getString("economy.interest.currency", "coins");
        interestMaxBalance = main.getDecimal("economy.interest.max-balance", BigDecimal.valueOf(100_000));
        interestOnlyOnline = main.getBool("economy.interest.only-online", true);

        baltopRefreshMillis = main.getMillis("economy.baltop.refresh", 300_000L);
        // Also passes 3 and 1000 besides the default 100, which none of the other reads do.
        baltopSize = main.getInt("economy.baltop.size", 100, 3, 1000);

        flushIntervalMillis = main.getMillis("storage.flush-interval", 20_000L);
        // Upper-casing here lets the file say auto, on or Off and still match the upper-case cases
        // in the sync mode switch.
        syncMode = main.getString("storage.sync.mode", "AUTO").toUpperCase(Locale.ROOT);
        syncPrimary = main.getBool("storage.sync.primary", true);
        syncServerId = main.getString("storage.sync.server-id", "auto");
        syncPollMillis = main.getMillis("storage.sync.poll-interval", 1500L);
        syncKeepMillis = main.getMillis("storage.sync.keep", 300_000L);

        vault = main.getBool("integrations.vault", true);
        suite = main.getBool("integrations.suite", true);
        placeholders = main.getBool("integrations.placeholderapi", true);
        // Upper-cased like syncMode, so the stored value does not depend on how the key was
        // capitalised in the file.
        regionMode = main.getString("integrations.regions", "AUTO").toUpperCase(Locale.ROOT);

        logTrades = main.getBool("debug.log-trades", true);
        soundSuccess = main.getString("sounds.success", "entity.experience_orb.pickup");
        soundError = main.getString("sounds.error", "block.note_block.bass");
        soundClick = main.getString("sounds.click", "ui.button.click");
        soundBigPurchase = main.getString("sounds.big-purchase", "entity.player.levelup");
    }

    /**
     * Plain accessors with no re-reading: each returns what the last load with a non-null config,
     * or the field initializer, left in the field.
     */
    public boolean shop() { return shop; }
    public boolean market() { return market; }
    public boolean chestShop() { return chestShop; }
    public boolean district() { return district; }
    public boolean finance() { return finance; }
    public boolean mining() { return mining; }
    public boolean specialShops() { return specialShops; }
    public boolean tokens() { return tokens; }
    public boolean bank() { return bank; }
    public boolean trade() { return trade; }

    public boolean startingBalanceOnFirstJoin() { return startingBalanceOnFirstJoin; }
    public boolean allowNegative() { return allowNegative; }
    public boolean blockCreativeSelling() { return blockCreativeSelling; }
    public boolean fireEvents() { return fireEvents; }
    public BigDecimal compactFrom() { return compactFrom; }
    public boolean payEnabled() { return payEnabled; }
    public BigDecimal payMinimum() { return payMinimum; }
    public double payTaxPercent() { return payTaxPercent; }
    public String taxAccount() { return taxAccount; }
    public long payCooldownMillis() { return payCooldownMillis; }
    public BigDecimal payConfirmAbove() { return payConfirmAbove; }

    public boolean interestEnabled() { return interestEnabled; }
    public long interestIntervalMillis() { return interestIntervalMillis; }
    public double interestPercent() { return interestPercent; }
    public String interestCurrency() { return interestCurrency; }
    public BigDecimal interestMaxBalance() { return interestMaxBalance; }
    public boolean interestOnlyOnline() { return interestOnlyOnline; }

    public long baltopRefreshMillis() { return baltopRefreshMillis; }
    public int baltopSize() { return baltopSize; }

    public long flushIntervalMillis() { return flushIntervalMillis; }
    public String syncMode() { return syncMode; }
    public boolean syncPrimary() { return syncPrimary; }
    public String syncServerId() { return syncServerId; }
    public long syncPollMillis() { return syncPollMillis; }
    public long syncKeepMillis() { return syncKeepMillis; }

    public boolean vault() { return vault; }
    public boolean suite() { return suite; }
    public boolean placeholders() { return placeholders; }
    public String regionMode() { return regionMode; }

    public boolean logTrades() { return logTrades; }
    public String soundSuccess() { return soundSuccess; }
    public String soundError() { return soundError; }
    public String soundClick() { return soundClick; }
    public String soundBigPurchase() { return soundBigPurchase; }
}
