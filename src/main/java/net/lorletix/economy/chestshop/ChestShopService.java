/*
 * Keeps chest shops in an in-memory map keyed by block location, fills it from the chest-shop
 * table in load(), and writes every later change back through asynchronous database tasks.
 * Creation runs a fixed chain of checks, then charges the creation cost, inserts the row and
 * refunds the charge if the insert fails. Trades check stock, space and money, fire a cancellable
 * MarketTradeEvent, and then move money and items in an order that lets each failing step be
 * undone. Holograms are created or updated through the scheduler at the shop's location, and their
 * handles are stored on the ChestShop so later calls can update or remove them.
 */
package net.lorletix.economy.chestshop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.integration.HologramBridge;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Lockable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Chest-shop lifecycle. A shop is a chest with a configured item, buy/sell prices (per bundle) and a bundle
 * size. When a customer buys, the items come out of the chest and the customer pays the owner; when a
 * customer sells, the items go into the chest and the owner pays the customer. Admin shops have no chest
 * stock and no owner balance involved.
 */
public final class ChestShopService {

    /**
     * Shared access point for config, database, scheduler, economy, messages, currencies and
     * holograms; every method here goes through it.
     */
    private final EconomyCore core;
    /**
     * One entry per block, keyed by ChestShop.key(location); at() lookups and the duplicate check
     * in check() depend on building the key the same way.
     */
    private final Map<String, ChestShop> shops = new ConcurrentHashMap<>();

    /**
     * These defaults stay in force until reload() finds market.yml, and they are kept as they are
     * when the file is missing.
     */
    private boolean enabled = true;
    private BigDecimal creationCost = BigDecimal.ZERO;
    private int maxShops = 10;
    private String signLine = "[Shop]";
    private boolean holograms = true;
    private boolean protectBlocks = true;
    private int maxDiscount = ChestShop.MAX_DISCOUNT;

    /**
     * Only stores the core; the map stays empty until load() runs.
     */
    public ChestShopService(EconomyCore core) {
        this.core = core;
    }

    // -- lifecycle --------------------------------------------------------------------------------------

    public void load() {
        // reload() runs first so the holograms flag checked below reflects the current config.
        reload();
        // Clearing first means a second load() drops shops that are no longer in the table,
        // instead of merging with them.
        shops.clear();
        Database db = core.database();
        db.query("SELECT id, owner, owner_name, world, x, y, z, item, bundle, buy_price, sell_price, currency,"
                + " admin, revenue, traded, created_at, discount FROM " + db.tChestShops, rows -> {
            ItemStack item = Items.decode(rows.getString(8));
            // The constructor order differs from the SELECT order: discount (column 17) goes
            // between sell price and currency, admin is stored as an int where only 1 means true,
            // and the item string is decoded by Items.decode before use.
            ChestShop shop = new ChestShop(rows.getLong(1), rows.getString(2), rows.getString(3),
                    rows.getString(4), rows.getInt(5), rows.getInt(6), rows.getInt(7), item,
                    rows.getInt(9), rows.getBigDecimal(10), rows.getBigDecimal(11), rows.getInt(17),
                    rows.getString(12), rows.getInt(13) == 1, rows.getBigDecimal(14),
                    rows.getLong(15), rows.getLong(16));
            // Rows that produce the same location key overwrite each other, so only the last one
            // read is kept.
            shops.put(shop.key(), shop);
            return null;
        });
        core.logger().info("Chest shops: " + shops.size() + " loaded.");

        // Re-create the hologram above every shop shortly after loading.
        if (holograms) {
            // Deferred through globalLater with a delay of 40, and skipped entirely while
            // holograms are off.
            core.scheduler().globalLater(this::respawnHolograms, 40L);
        }
    }

    public void reload() {
        ConfigFile market = core.configs().get("market.yml");
        if (market == null) {
            return;
        }
        this.enabled = market.getBool("chestshop.enabled", true);
        this.creationCost = market.getDecimal("chestshop.creation-cost", BigDecimal.ZERO);
        // Clamped to 1..500, so a config value of 0 still allows one shop before permissions and
        // the license cap apply.
        this.maxShops = market.getInt("chestshop.max-shops", 10, 1, 500);
        this.signLine = market.getString("chestshop.sign-line", "[Shop]");
        this.holograms = market.getBool("chestshop.hologram", true);
        this.protectBlocks = market.getBool("chestshop.protect-blocks", true);
        // Clamped to 0..ChestShop.MAX_DISCOUNT, so config can lower the discount ceiling but never
        // raise it.
        this.maxDiscount = market.getInt("chestshop.max-discount", ChestShop.MAX_DISCOUNT, 0, ChestShop.MAX_DISCOUNT);
    }

    public void shutdown() {
        // When the scheduler reports Folia, the holograms are left in place and nothing is
        // removed.
        if (core.scheduler().isFolia()) {
            return;
        }
        for (ChestShop shop : shops.values()) {
            if (shop.holo() != null) {
                core.holograms().remove(shop.holo());
            }
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean protectBlocks() {
        return protectBlocks;
    }

    public String signLine() {
        return signLine;
    }

    public int count() {
        return shops.size();
    }

    // -- holograms --------------------------------------------------------------------------------------

    private void respawnHolograms() {
        // Each shop goes through spawnHologram, which handles the disabled flag and a missing
        // location for it.
        for (ChestShop shop : shops.values()) {
            spawnHologram(shop);
        }
    }

    /** Show the item floating above the chest, or do nothing when holograms are off. */
    public void spawnHologram(ChestShop shop) {
        if (!holograms) {
            return;
        }
        Location at = shop.location();
        // Without a location there is nothing to anchor the hologram to, so the shop simply has no
        // hologram.
        if (at == null) {
            return;
        }
        // The work is handed to the scheduler for the region that owns the location, rather than
        // done on the calling thread.
        core.scheduler().onRegion(at, () -> spawnHologramHere(shop, at));
    }

    private void spawnHologramHere(ChestShop shop, Location at) {
        // The old handle is removed first so a respawn replaces the hologram instead of stacking a
        // second one above the chest.
        if (shop.holo() != null) {
            core.holograms().remove(shop.holo());
        }
        // The offset centres the hologram on X and Z and lifts it 1.2 above the block's base; a
        // chest at (10, 64, -3) gets an anchor at (10.5, 65.2, -2.5).
        Location anchor = at.clone().add(0.5, 1.2, 0.5);
        shop.holo(core.holograms().create(anchor, shop.item(), hologramLines(shop), true));
    }

    // The line templates come from the message set and are rendered with the default locale.
    private List<Component> hologramLines(ChestShop shop) {
        Currency currency = core.currencies().get(shop.currency());
        Locale locale = Locale.getDefault();
        List<Component> lines = new ArrayList<>();
        // Admin shops show the server label in place of the owner's name.
        String owner = shop.admin() ? line("chestshop.holo.server", "Server") : shop.ownerName();

        // An unconfigured shop gets only the set-up line and the owner line, with no prices.
        if (!shop.configured()) {
            lines.add(parse(line("chestshop.holo.draft", "<yellow>Shop being set up")));
            lines.add(parse(line("chestshop.holo.owner", "<dark_gray><owner>"), "owner", owner));
            return lines;
        }
        lines.add(parse(line("chestshop.holo.title", "<white><bold><item></bold> <gray>x<amount>"),
                "item", Items.name(shop.item()), "amount", String.valueOf(shop.bundle())));
        // sells() means customers can buy from the shop, which is why it produces the "Buy" line;
        // buys() produces the "Sell" line below.
        if (shop.sells()) {
            if (shop.discount() > 0) {
                // With a discount, the list price is shown struck through, followed by
                // effectiveBuyPrice() and the percentage.
                lines.add(parse(line("chestshop.holo.buy-discount",
                        "<green>Buy <gray><strikethrough><price></strikethrough> <white><final>"
                                + " <gold>-<discount>%"),
                        "price", currency.format(shop.buyPrice(), locale),
                        "final", currency.format(shop.effectiveBuyPrice(), locale),
                        "discount", String.valueOf(shop.discount())));
            } else {
                lines.add(parse(line("chestshop.holo.buy", "<green>Buy <white><price>"),
                        "price", currency.format(shop.buyPrice(), locale)));
            }
        }
        if (shop.buys()) {
            lines.add(parse(line("chestshop.holo.sell", "<gold>Sell <white><price>"),
                    "price", currency.format(shop.sellPrice(), locale)));
        }
        lines.add(parse(line("chestshop.holo.owner", "<dark_gray><owner>"), "owner", owner));
        return lines;
    }

    /**
     * Read a hologram template from the default locale's messages, falling back to a built-in default when
     * the key is missing or blank.
     */
    private String line(String key, String fallback) {
        // Templates always come from the default locale, because one hologram is shown to every
        // viewer; a null or blank entry falls back to the built-in text.
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(), key);
        return raw != null && !raw.isBlank() ? raw : fallback;
    }

    /**
     * The placeholders are passed on as alternating name/value pairs, as at the call sites above.
     */
    private Component parse(String raw, Object... placeholders) {
        return core.messages().parse(raw, placeholders);
    }

    /**
     * Rebuild the floating lines after prices change, spawning the hologram if there is none yet.
     */
    public void refreshHologram(ChestShop shop) {
        if (!holograms) {
            return;
        }
        Location at = shop.location();
        // The update runs on the location's region, like spawnHologram.
        core.scheduler().onRegion(at, () -> refreshHologramHere(shop));
    }

    private void refreshHologramHere(ChestShop shop) {
        HologramBridge.Holo holo = shop.holo();
        if (holo == null) {
            // With no hologram yet, this falls back to spawnHologram, which schedules a second
            // region task to create one.
            spawnHologram(shop);
            return;
        }
        // Reuses the existing hologram and replaces its item and lines rather than removing and
        // recreating it.
        core.holograms().update(holo, shop.item(), hologramLines(shop));
    }

    // -- creation ---------------------------------------------------------------------------------------

    public enum Outcome {
        /**
         * Returned by create() and createDraft(); anything other than OK names the first check
         * that failed.
         */
        OK,
        DISABLED,
        NO_PERMISSION,
        TOO_MANY,
        NOT_A_CONTAINER,
        NOT_SINGLE_CHEST,
        ALREADY_EXISTS,
        NO_ITEM,
        BAD_PRICE,
        NOT_ENOUGH_MONEY,
        NO_ACCESS,
        ERROR
    }

    /**
     * Create a fully-formed shop in one piece, with an item and at least one positive price.
     */
    public Outcome create(Player owner, Block chest, ItemStack item, BigDecimal buy, BigDecimal sell,
            int bundle, boolean admin) {
        // The item and price checks run before check(), so NO_ITEM and BAD_PRICE win over any
        // permission or container failure.
        if (item == null || item.getType() == Material.AIR) {
            return Outcome.NO_ITEM;
        }
        // Rejected only when neither price is positive; buy 5 with sell null or 0 passes and makes
        // a buy-only shop.
        if ((buy == null || buy.signum() <= 0) && (sell == null || sell.signum() <= 0)) {
            return Outcome.BAD_PRICE;
        }
        Outcome checked = check(owner, chest, admin);
        if (checked != Outcome.OK) {
            return checked;
        }
        return insert(owner, chest, item, buy, sell, bundle, admin);
    }

    /**
     * Create a shop without an item and with zero prices, to be configured later. The creation cost is
     * charged here just as for a complete shop.
     */
    public Outcome createDraft(Player owner, Block chest, boolean admin) {
        Outcome checked = check(owner, chest, admin);
        if (checked != Outcome.OK) {
            return checked;
        }
        // Stored with no item, zero prices and a bundle of 1; the same insert path still charges
        // the creation cost.
        return insert(owner, chest, null, BigDecimal.ZERO, BigDecimal.ZERO, 1, admin);
    }

    /**
     * The checks run in order and the first failure wins; the probe event in mayOpen and the
     * per-owner scan come last, after the cheap checks.
     */
    private Outcome check(Player owner, Block chest, boolean admin) {
        if (!enabled) {
            return Outcome.DISABLED;
        }
        if (!owner.hasPermission("shadoweconomy.chestshop.create")) {
            return Outcome.NO_PERMISSION;
        }
        if (admin && !owner.hasPermission("shadoweconomy.chestshop.admin")) {
            return Outcome.NO_PERMISSION;
        }
        BlockState state = chest.getState();
        // Both conditions must hold: the state must be a Container and the block must pass
        // shopContainer, so hoppers or furnaces give NOT_A_CONTAINER.
        if (!(state instanceof Container container) || !shopContainer(chest)) {
            return Outcome.NOT_A_CONTAINER;
        }
        InventoryHolder holder = container.getInventory().getHolder();
        // A chest joined to a neighbour reports a DoubleChest holder, so its stock would span two
        // blocks and only one of them would carry the shop key.
        if (holder instanceof DoubleChest) {
            // Stock has to be unambiguous: one chest, one shop.
            return Outcome.NOT_SINGLE_CHEST;
        }
        if (shops.containsKey(ChestShop.key(chest.getLocation()))) {
            return Outcome.ALREADY_EXISTS;
        }
        if (!mayOpen(owner, chest)) {
            return Outcome.NO_ACCESS;
        }
        // Admin shops skip the limit, but the count includes every shop whose owner string matches
        // this player, admin ones among them.
        if (!admin && shopsOf(owner.getUniqueId().toString()).size() >= limitOf(owner)) {
            return Outcome.TOO_MANY;
        }
        return Outcome.OK;
    }

    /**
     * What kind of container can be shop stock: chests and barrels only.
     */
    public static boolean shopContainer(Block block) {
        // Accepts any block whose block data is the Chest type, plus barrels.
        if (block.getBlockData() instanceof Chest) {
            return true;
        }
        return block.getType() == Material.BARREL;
    }

    /**
     * Whether the player may open the block: admins always may, locked containers are refused, and the rest
     * is decided by listeners on a probe interact event.
     */
    private boolean mayOpen(Player owner, Block block) {
        // The admin permission skips both the lock check and the probe event.
        if (owner.hasPermission("shadoweconomy.chestshop.admin")) {
            return true;
        }
        // getState(false) reads the live state without taking a snapshot, which is enough for a
        // lock check.
        BlockState state = block.getState(false);
        if (state instanceof Lockable lockable && lockable.isLocked()) {
            return false;
        }
        // Protection plugins deny access by cancelling the interaction, so fire one and read the result back.
        AccessProbe probe = new AccessProbe(owner, block);
        Bukkit.getPluginManager().callEvent(probe);
        // Only an explicit DENY refuses access; DEFAULT and ALLOW both count as allowed.
        return probe.useInteractedBlock() != Event.Result.DENY;
    }

    /** Built as a PlayerInteractEvent so existing protection listeners recognise it without changes. */
    public static final class AccessProbe extends PlayerInteractEvent {
        /**
         * Shaped as a main-hand right-click on the block's top face with no item, which is the
         * form listeners would see for an ordinary chest open.
         */
        AccessProbe(Player who, Block at) {
            super(who, Action.RIGHT_CLICK_BLOCK, null, at,
                    BlockFace.UP, EquipmentSlot.HAND);
        }
    }

    private Outcome insert(Player owner, Block chest, ItemStack item, BigDecimal buy, BigDecimal sell,
            int bundle, boolean admin) {
        // New shops always use the primary currency, both for the creation charge and as the
        // shop's trading currency.
        Currency currency = core.currencies().primary();

        boolean charged = false;
        // Holders of the tax-bypass permission, and any config with a zero cost, skip the charge;
        // charged records whether a refund is owed if the insert fails.
        if (creationCost.signum() > 0 && !owner.hasPermission("shadoweconomy.bypass.tax")) {
            TxResult paid = core.economy().withdraw(owner.getUniqueId().toString(), currency.id(),
                    creationCost, TxType.CHESTSHOP, "chestshop:create");
            if (!paid.ok()) {
                return Outcome.NOT_ENOUGH_MONEY;
            }
            charged = true;
        }

        // The template is cloned down to one item so the trade amount comes only from the bundle
        // size; e.g. a stack of 64 becomes a one-item template.
        ItemStack stack = null;
        if (item != null) {
            stack = item.clone();
            stack.setAmount(1);
        }

        BigDecimal buyPrice = buy == null ? BigDecimal.ZERO : buy;
        BigDecimal sellPrice = sell == null ? BigDecimal.ZERO : sell;
        String encoded = stack == null ? null : Items.encode(stack);
        Location at = chest.getLocation();
        long now = System.currentTimeMillis();
        Database db = core.database();
        // A null item is stored as an empty string, and the stored bundle is at least 1, so a
        // bundle of 0 is written as 1.
        long id = db.insert("INSERT INTO " + db.tChestShops
                + " (owner, owner_name, world, x, y, z, item, bundle, buy_price, sell_price, discount,"
                + " currency, admin, revenue, traded, created_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, 0, 0, ?)",
                owner.getUniqueId().toString(), owner.getName(), at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                encoded == null ? "" : encoded,
                Math.max(1, bundle), buyPrice, sellPrice, currency.id(), admin ? 1 : 0, now);
        // A negative id means the insert failed; the creation charge is deposited back only if it
        // was actually taken.
        if (id < 0) {
            if (charged) {
                core.economy().deposit(owner.getUniqueId().toString(), currency.id(), creationCost,
                        TxType.CHESTSHOP, "chestshop:create refund");
            }
            return Outcome.ERROR;
        }

        ChestShop shop = new ChestShop(id, owner.getUniqueId().toString(), owner.getName(),
                at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ(), stack,
                bundle, buyPrice, sellPrice, 0, currency.id(), admin, BigDecimal.ZERO, 0, now);
        // The shop enters the map only after the row exists, so every shop in memory has a
        // database id.
        shops.put(shop.key(), shop);
        spawnHologram(shop);
        return Outcome.OK;
    }

    public void remove(ChestShop shop) {
        // Taken out of the map first so lookups stop finding it at once; hologram removal and row
        // deletion follow as scheduled tasks.
        shops.remove(shop.key());
        HologramBridge.Holo holo = shop.holo();
        if (holo != null) {
            // The handle is read before scheduling, so the task removes the hologram that existed
            // at this moment.
            core.scheduler().onRegion(shop.location(), () -> core.holograms().remove(holo));
        }
        Database db = core.database();
        core.scheduler().async(() ->
                db.update("DELETE FROM " + db.tChestShops + " WHERE id = ?", shop.id()));
    }

    /**
     * The highest of the config limit and any granted numeric limit permission wins; with
     * max-shops 10, limit.5 and limit.25 give 25, while limit.abc and negated permissions are
     * ignored.
     */
    public int limitOf(Player player) {
        int limit = maxShops;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String perm = info.getPermission();
            if (perm.startsWith("shadoweconomy.chestshop.limit.")) {
                try {
                    limit = Math.max(limit, Integer.parseInt(perm.substring(
                            "shadoweconomy.chestshop.limit.".length())));
                } catch (NumberFormatException ignored) {
                    /* not a number */
                }
            }
        }
        // The license ceiling caps every limit, permission-granted ones included.
        int licensed = core.license().limits().maxChestShops();
        // A negative license value means no cap; with 25 from permissions and a licensed 20, the
        // result is 20.
        if (licensed >= 0) {
            limit = Math.min(limit, licensed);
        }
        return limit;
    }

    // -- lookup -----------------------------------------------------------------------------------------

    public ChestShop at(Location location) {
        // Null-safe, so callers can pass a missing location or block and get null back.
        return location == null ? null : shops.get(ChestShop.key(location));
    }

    public ChestShop at(Block block) {
        return block == null ? null : at(block.getLocation());
    }

    /**
     * Linear scan over every shop with an exact match on the owner's UUID string; check() calls it
     * on every creation.
     */
    public List<ChestShop> shopsOf(String owner) {
        List<ChestShop> out = new ArrayList<>();
        for (ChestShop shop : shops.values()) {
            if (shop.owner().equals(owner)) {
                out.add(shop);
            }
        }
        return out;
    }

    public Collection<ChestShop> all() {
        // Returns the map's live values view, so it reflects later additions and removals.
        return shops.values();
    }

    /** Items currently available to sell to a player; admin shops have infinite stock. */
    public int stock(ChestShop shop) {
        // Admin shops report Integer.MAX_VALUE as endless stock; a shop with no item or location
        // reports 0.
        if (shop.admin()) {
            return Integer.MAX_VALUE;
        }
        if (!shop.hasItem()) {
            return 0;
        }
        Location loc = shop.location();
        if (loc == null) {
            return 0;
        }
        BlockState state = loc.getBlock().getState();
        if (state instanceof Container container) {
            // Counts only the stacks that match the shop's item template.
            return Items.count(container.getInventory(), shop.item());
        }
        return 0;
    }

    // -- trading ----------------------------------------------------------------------------------------

    public enum TradeOutcome {
        /**
         * Returned by buy() and sell(); CANCELLED means a listener cancelled the MarketTradeEvent.
         */
        OK,
        DISABLED,
        NOT_READY,
        NOT_SELLING,
        NOT_BUYING,
        OUT_OF_STOCK,
        NO_SPACE,
        NOT_ENOUGH_MONEY,
        OWNER_BROKE,
        NO_ITEMS,
        CHEST_FULL,
        CANCELLED,
        /** The customer is currently not allowed to sell. */
        CREATIVE,
        ERROR
    }

    /** The customer buys {@code bundle} items for {@link ChestShop#effectiveBuyPrice()}. */
    public TradeOutcome buy(Player customer, ChestShop shop) {
        if (!enabled) {
            return TradeOutcome.DISABLED;
        }
        if (!shop.configured()) {
            return TradeOutcome.NOT_READY;
        }
        if (!shop.sells()) {
            return TradeOutcome.NOT_SELLING;
        }
        // Admin shops may have no container at all; for them container stays unused below.
        Container container = container(shop);
        if (!shop.admin() && container == null) {
            return TradeOutcome.ERROR;
        }
        ItemStack bundle = shop.bundleStack();
        // At least one full bundle must be in the chest; 3 in stock with a bundle of 4 gives
        // OUT_OF_STOCK.
        if (!shop.admin() && Items.count(container.getInventory(), shop.item()) < shop.bundle()) {
            return TradeOutcome.OUT_OF_STOCK;
        }
        if (Items.space(customer.getInventory(), shop.item()) < shop.bundle()) {
            return TradeOutcome.NO_SPACE;
        }
        Currency currency = core.currencies().get(shop.currency());
        // The discounted price is rounded by the currency once, and that same value is used for
        // the event, both transfers and the revenue counter.
        BigDecimal price = currency.round(shop.effectiveBuyPrice());

        MarketTradeEvent event = new MarketTradeEvent(MarketTradeEvent.Source.CHEST_SHOP,
                customer, Bukkit.getOfflinePlayer(UUID.fromString(shop.owner())),
                bundle, shop.bundle(), price, currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeOutcome.CANCELLED;
        }

        // The customer pays first; in an admin shop that money is only withdrawn and never
        // deposited to anyone.
        TxResult paid = core.economy().withdraw(customer.getUniqueId().toString(), currency.id(), price,
                TxType.CHESTSHOP, "chestshop:buy #" + shop.id());
        if (!paid.ok()) {
            return TradeOutcome.NOT_ENOUGH_MONEY;
        }
        if (!shop.admin()) {
            // A zero price skips the owner deposit; if that deposit fails, the customer is
            // refunded and no items move.
            if (price.signum() > 0
                    && !core.economy().deposit(shop.owner(), currency.id(), price, TxType.CHESTSHOP,
                            "chestshop:sold #" + shop.id() + " to " + customer.getName()).ok()) {
                core.economy().deposit(customer.getUniqueId().toString(), currency.id(), price,
                        TxType.CHESTSHOP, "chestshop:refund #" + shop.id());
                return TradeOutcome.ERROR;
            }
            // The chest is emptied only after both transfers succeeded, so a money failure never
            // leaves items missing.
            Items.remove(container.getInventory(), shop.item(), shop.bundle());
        }
        Items.give(customer, shop.item(), shop.bundle());
        // Only purchases add to revenue; sales to the shop raise the traded count but not revenue.
        shop.addRevenue(price);
        shop.addTraded(shop.bundle());
        persistCounters(shop);
        refreshHologram(shop);
        notifyOwner(shop, customer, true, currency);
        return TradeOutcome.OK;
    }

    /** The customer sells {@code bundle} items for {@link ChestShop#sellPrice()}. */
    public TradeOutcome sell(Player customer, ChestShop shop) {
        if (!enabled) {
            return TradeOutcome.DISABLED;
        }
        // Players the core blocks from selling get CREATIVE before any shop checks run.
        if (core.sellingBlocked(customer)) {
            return TradeOutcome.CREATIVE;
        }
        if (!shop.configured()) {
            return TradeOutcome.NOT_READY;
        }
        if (!shop.buys()) {
            return TradeOutcome.NOT_BUYING;
        }
        Container container = container(shop);
        if (!shop.admin() && container == null) {
            return TradeOutcome.ERROR;
        }
        if (Items.count(customer.getInventory(), shop.item()) < shop.bundle()) {
            return TradeOutcome.NO_ITEMS;
        }
        // The chest must have room for a full bundle of the template before anything is taken.
        if (!shop.admin() && Items.space(container.getInventory(), shop.item()) < shop.bundle()) {
            return TradeOutcome.CHEST_FULL;
        }
        Currency currency = core.currencies().get(shop.currency());
        // An early balance check so an underfunded owner is refused before the event fires; the
        // withdrawal below is checked again in case the balance changed.
        if (!shop.admin() && !core.economy().has(shop.owner(), currency.id(), shop.sellPrice())) {
            return TradeOutcome.OWNER_BROKE;
        }

        MarketTradeEvent event = new MarketTradeEvent(MarketTradeEvent.Source.CHEST_SHOP,
                customer, Bukkit.getOfflinePlayer(UUID.fromString(shop.owner())),
                shop.bundleStack(), shop.bundle(), shop.sellPrice(), currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeOutcome.CANCELLED;
        }

        if (!shop.admin()) {
            // The owner is charged before items leave the customer, so a failed charge leaves
            // nothing to undo.
            TxResult paid = core.economy().withdraw(shop.owner(), currency.id(), shop.sellPrice(),
                    TxType.CHESTSHOP, "chestshop:bought #" + shop.id() + " from " + customer.getName());
            if (!paid.ok()) {
                return TradeOutcome.OWNER_BROKE;
            }
        }
        // remove() reports how many items it actually took; anything short of a full bundle is put
        // back and the owner refunded.
        int removed = Items.remove(customer.getInventory(), shop.item(), shop.bundle());
        if (removed < shop.bundle()) {
            // Fewer items than expected were taken; put back what was taken and refund the owner.
            Items.give(customer, shop.item(), removed);
            if (!shop.admin()) {
                core.economy().deposit(shop.owner(), currency.id(), shop.sellPrice(),
                        TxType.CHESTSHOP, "chestshop:refund #" + shop.id());
            }
            return TradeOutcome.NO_ITEMS;
        }
        // If paying the customer fails, the full bundle goes back to the customer and the owner's
        // payment is returned.
        if (!core.economy().deposit(customer.getUniqueId().toString(), currency.id(), shop.sellPrice(),
                TxType.CHESTSHOP, "chestshop:sell #" + shop.id()).ok()) {
            // Paying the customer failed; give the items back and refund the owner.
            Items.give(customer, shop.item(), shop.bundle());
            if (!shop.admin()) {
                core.economy().deposit(shop.owner(), currency.id(), shop.sellPrice(),
                        TxType.CHESTSHOP, "chestshop:refund #" + shop.id());
            }
            return TradeOutcome.ERROR;
        }
        if (!shop.admin()) {
            Inventory inv = container.getInventory();
            // addItem returns what did not fit, keyed by slot; those stacks are dropped centred
            // one block above the chest's base.
            HashMap<Integer, ItemStack> overflow = inv.addItem(shop.bundleStack());
            // Drop anything that didn't fit at the chest.
            for (ItemStack leftover : overflow.values()) {
                container.getBlock().getWorld().dropItemNaturally(
                        container.getBlock().getLocation().add(0.5, 1, 0.5), leftover);
            }
        }
        // Items and money have both moved at this point, so the counters and hologram are updated
        // last.
        shop.addTraded(shop.bundle());
        persistCounters(shop);
        refreshHologram(shop);
        notifyOwner(shop, customer, false, currency);
        return TradeOutcome.OK;
    }

    /**
     * Null when the shop has no location or the block there is no longer a container.
     */
    private Container container(ChestShop shop) {
        Location loc = shop.location();
        if (loc == null) {
            return null;
        }
        BlockState state = loc.getBlock().getState();
        return state instanceof Container ? (Container) state : null;
    }

    /**
     * The counters are read inside the async task, so it writes whatever values they hold when the
     * task runs.
     */
    private void persistCounters(ChestShop shop) {
        Database db = core.database();
        core.scheduler().async(() ->
                db.update("UPDATE " + db.tChestShops + " SET revenue = ?, traded = ? WHERE id = ?",
                        shop.revenue(), shop.traded(), shop.id()));
    }

    private void notifyOwner(ChestShop shop, Player customer, boolean bought, Currency currency) {
        if (shop.admin()) {
            return;
        }
        // Only an online owner is told, and no message is sent when the owner traded at their own
        // shop.
        Player owner = Bukkit.getPlayer(UUID.fromString(shop.owner()));
        if (owner == null || owner.equals(customer)) {
            return;
        }
        // The message key is from the owner's side: a customer purchase is "owner-sold"; the price
        // is formatted in the owner's locale.
        core.messages().send(owner, bought ? "chestshop.owner-sold" : "chestshop.owner-bought",
                "player", customer.getName(),
                "item", Items.name(shop.item()),
                "amount", String.valueOf(shop.bundle()),
                "price", currency.format(bought ? shop.effectiveBuyPrice() : shop.sellPrice(),
                        core.messages().locale(owner)));
    }

    /**
     * A null price or a bundle of 0 or less leaves that field unchanged; the row update writes all
     * three current values.
     */
    public void updatePrices(ChestShop shop, BigDecimal buy, BigDecimal sell, int bundle) {
        if (buy != null) {
            shop.buyPrice(buy);
        }
        if (sell != null) {
            shop.sellPrice(sell);
        }
        if (bundle > 0) {
            shop.bundle(bundle);
        }
        Database db = core.database();
        core.scheduler().async(() ->
                db.update("UPDATE " + db.tChestShops
                                + " SET buy_price = ?, sell_price = ?, bundle = ? WHERE id = ?",
                        shop.buyPrice(), shop.sellPrice(), shop.bundle(), shop.id()));
        // Price lines only — the floating item is unchanged, so no respawn is needed.
        refreshHologram(shop);
    }

    /**
     * encoded is computed before scheduling, so the async task writes the item as it was at this
     * call.
     */
    public void updateItem(ChestShop shop, ItemStack item) {
        shop.item(item);
        String encoded = shop.hasItem() ? Items.encode(shop.item()) : null;
        Database db = core.database();
        core.scheduler().async(() ->
                db.update("UPDATE " + db.tChestShops + " SET item = ? WHERE id = ?",
                        encoded == null ? "" : encoded, shop.id()));
        // A new item means respawning the hologram rather than updating its lines.
        spawnHologram(shop);
    }

    /** Set the advertised discount, clamped to the configured ceiling. */
    public void updateDiscount(ChestShop shop, int percent) {
        // Only the upper bound is applied here; 80 with a ceiling of 50 stores 50.
        shop.discount(Math.min(percent, maxDiscount));
        Database db = core.database();
        core.scheduler().async(() ->
                db.update("UPDATE " + db.tChestShops + " SET discount = ? WHERE id = ?",
                        shop.discount(), shop.id()));
        refreshHologram(shop);
    }

    /** The discount ceiling in effect. */
    public int maxDiscount() {
        return maxDiscount;
    }
}
