package net.lorletix.economy;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.chestshop.ChestShopService;
import net.lorletix.economy.core.config.ConfigService;
import net.lorletix.economy.core.diag.ErrorReporter;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.TextInput;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
import net.lorletix.economy.core.task.Scheduler;
import net.lorletix.economy.core.text.MessageService;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.economy.AccountService;
import net.lorletix.economy.economy.BaltopService;
import net.lorletix.economy.economy.CurrencyRegistry;
import net.lorletix.economy.economy.EconomyService;
import net.lorletix.economy.economy.TransactionLog;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.integration.HologramBridge;
import net.lorletix.economy.integration.RegionBridge;
import net.lorletix.economy.integration.SuiteBridge;
import net.lorletix.economy.integration.VaultBridge;
import net.lorletix.economy.license.LicenseService;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.mining.MiningService;
import net.lorletix.economy.shop.ShopService;
import net.lorletix.economy.shops.SpecialShopService;
import net.lorletix.economy.token.TokenService;
import net.lorletix.economy.trade.TradeService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The object graph: every service, store and bridge of the plugin, reachable from one object
 * that is passed to each of them.
 *
 * <p>The primitives and the core economy services are built in the constructor; persistence,
 * licence, synchronisation, feature services and bridges are set later through their setters.
 */
public final class EconomyCore {
    private final Plugin plugin;
    private final Logger logger;
    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    /**
     * Built with the object, so settings() never returns null. Modules.enable reads the feature
     * flags from it.
     */
    private final Settings settings = new Settings();
    private final TextInput input;

    /* persistence, licence and synchronisation */
    private Database database;
    /**
     * Null until set. Modules.enable reads license().limits() with no null check, so the licence
     * must be set before it runs.
     */
    private LicenseService license;
    /**
     * May stay null. tell() checks both null and enabled() before publishing.
     */
    private SyncBus sync;

    /* core economy */
    private final CurrencyRegistry currencies;
    private final AccountService accounts;
    private final TransactionLog transactions;
    private final EconomyService economy;
    private final BaltopService baltop;

    /* features, created and loaded in Modules.enable() */
    private ShopService shop;
    private MarketService market;
    private ChestShopService chestShops;
    private DistrictService district;
    private FinanceService finance;
    private MiningService mining;
    private TokenService tokens;
    private SpecialShopService specialShops;
    private BankService bank;
    private TradeService trade;

    /* bridges towards the suite and the host */
    private SuiteBridge suiteBridge;
    private VaultBridge vaultBridge;
    private RegionBridge regionBridge;
    private HologramBridge holograms;

    private String placeholderStatus = "absent";

    /* Message key and arguments of the placeholder status, kept untranslated. */
    private String placeholderStatusKey = "eco.status-values.absent";
    private Object[] placeholderStatusArgs = new Object[0];
    /**
     * Zero until startupMillis(long) is called.
     */
    private long startupMillis;

    // Pending settlement per player, run on demand or for everyone at once.
    private final Map<UUID, Runnable> custody = new ConcurrentHashMap<>();

    /**
     * Order matters: messages needs configs and errors needs logger, so each is built after the
     * one it takes. Services handed this are built while the fields below them are still null.
     * TextInput is built before currencies and accounts, and AccountService before transactions,
     * economy and baltop, so their constructors must not read those members.
     */
    public EconomyCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        this.input = new TextInput(this);
        this.currencies = new CurrencyRegistry(logger);
        this.accounts = new AccountService(this);
        this.transactions = new TransactionLog(this);
        this.economy = new EconomyService(this);
        this.baltop = new BaltopService(this);
    }

    public Plugin plugin() { return plugin; }

    public Logger logger() { return logger; }

    public ConfigService configs() { return configs; }

    public MessageService messages() { return messages; }

    public Scheduler scheduler() { return scheduler; }

    public ErrorReporter errors() { return errors; }

    public Settings settings() { return settings; }

    public TextInput input() { return input; }

    public Database database() { return database; }

    public void database(Database value) { this.database = value; }

    public LicenseService license() { return license; }

    public void license(LicenseService value) { this.license = value; }

    public SyncBus sync() { return sync; }

    public void sync(SyncBus value) { this.sync = value; }

    /** A menu layout bound to its translations. */
    public MenuLayout layout(String file, String section) { return new MenuLayout(configs.menu(file), messages, section); }

    /**
     * True when selling is disabled for the player: creative selling is blocked in the settings,
     * the player is in Creative and lacks the bypass permission.
     */
    public boolean sellingBlocked(Player player) {
        // A null player is never blocked. With the setting off, no one is, whatever their game
        // mode or permission.
        if (player == null || !settings().blockCreativeSelling()) {
            return false;
        }
        return player.getGameMode() == GameMode.CREATIVE && !player.hasPermission("shadoweconomy.bypass.creative");
    }

    /**
     * Sends a message to a player. When the player is not online here and synchronisation is
     * enabled, the owner, the key and the placeholders are published instead, so the key is
     * resolved by whichever server receives it.
     */
    public void tell(String owner, String key, Object... placeholders) {
        // An owner that does not parse to a UUID, or whose player is not online here, falls
        // through to the sync path.
        UUID id = Ids.parse(owner);
        Player online = id == null ? null : Bukkit.getPlayer(id);
        if (online != null) {
            messages().send(online, key, placeholders);
            return;
        }
        // With no bus, or a disabled one, the message is dropped without notice.
        if (sync != null && sync.enabled()) {
            // The wire layout is owner, key, then the placeholders in order: tell(o, k, 5, "x")
            // publishes {o, k, 5, "x"}, four fields, on channel "msg".
            Object[] wired = new Object[2 + placeholders.length];
            wired[0] = owner;
            wired[1] = key;
            System.arraycopy(placeholders, 0, wired, 2, placeholders.length);
            sync.publish(SyncWiring.MESSAGE, SyncBus.join(wired));
        }
    }

    public CurrencyRegistry currencies() { return currencies; }

    public AccountService accounts() { return accounts; }

    public TransactionLog transactions() { return transactions; }

    public EconomyService economy() { return economy; }

    public BaltopService baltop() { return baltop; }

    public ShopService shop() { return shop; }

    public void shop(ShopService value) { this.shop = value; }

    public MarketService market() { return market; }

    public void market(MarketService value) { this.market = value; }

    public ChestShopService chestShops() { return chestShops; }

    public void chestShops(ChestShopService value) { this.chestShops = value; }

    public DistrictService district() { return district; }

    public void district(DistrictService value) { this.district = value; }

    public FinanceService finance() { return finance; }

    public void finance(FinanceService value) { this.finance = value; }

    public MiningService mining() { return mining; }

    public void mining(MiningService value) { this.mining = value; }

    public SpecialShopService specialShops() { return specialShops; }

    public void specialShops(SpecialShopService value) { this.specialShops = value; }

    public TokenService tokens() { return tokens; }

    public void tokens(TokenService value) { this.tokens = value; }

    public TradeService trade() { return trade; }

    public void trade(TradeService value) { this.trade = value; }

    public BankService bank() { return bank; }

    public void bank(BankService value) { this.bank = value; }

    public SuiteBridge suite() { return suiteBridge; }

    public void suite(SuiteBridge value) { this.suiteBridge = value; }

    public VaultBridge vault() { return vaultBridge; }

    public void vault(VaultBridge value) { this.vaultBridge = value; }

    public RegionBridge regions() { return regionBridge; }

    public void regions(RegionBridge value) { this.regionBridge = value; }

    public HologramBridge holograms() { return holograms; }

    public void holograms(HologramBridge value) { this.holograms = value; }

    public String placeholderStatus() { return placeholderStatus; }

    public void placeholderStatus(String value) { this.placeholderStatus = value; }

    public String placeholderStatusKey() { return placeholderStatusKey; }

    public Object[] placeholderStatusArgs() { return placeholderStatusArgs; }

    /**
     * Stores the array as passed, not a copy, so a caller that later changes its own array changes
     * these args.
     */
    public void placeholderStatusKey(String key, Object... args) {
        this.placeholderStatusKey = key;
        this.placeholderStatusArgs = args;
    }

    public long startupMillis() { return startupMillis; }

    public void startupMillis(long value) { this.startupMillis = value; }

    /** Registers the settlement to run for a player, replacing any previous one. */
    public void custody(UUID player, Runnable settle) {
        // A null player or settlement is ignored rather than thrown. A second call for the same
        // player replaces the first, which then never runs.
        if (player != null && settle != null) {
            custody.put(player, settle);
        }
    }

    /** Drops the player's settlement without running it, if it is still the given one. */
    public void releaseCustody(UUID player, Runnable settle) {
        if (player != null) {
            // The two-argument remove drops the entry only while it still maps to this exact
            // Runnable, so a newer settlement registered for the player survives.
            custody.remove(player, settle);
        }
    }

    /** Runs the player's pending settlement, if any, then forgets it. */
    public void settleCustody(UUID player) {
        // Removing before running means a settlement runs at most once, even when two callers
        // settle the same player at the same time. A settlement that registers a new one while it
        // runs leaves that one pending.
        Runnable settle = player == null ? null : custody.remove(player);
        if (settle == null) {
            return;
        }
        // A failure is reported and swallowed, so settleAllCustody carries on with the other
        // players.
        try {
            settle.run();
        } catch (Exception failure) {
            errors().report(failure, "custody");
        }
    }

    /** Runs every pending settlement. */
    public void settleAllCustody() {
        // Iterates a snapshot of the keys, so settlements added during the loop are not run in
        // this pass.
        for (UUID id : new ArrayList<>(custody.keySet())) {
            settleCustody(id);
        }
    }

    /** Version read from the plugin meta. */
    public String version() { return plugin.getPluginMeta().getVersion(); }
}
