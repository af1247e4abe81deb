/*
 * Runs an auction house held in memory and mirrored to the database. At start it loads listings,
 * leading autobids with their balance holds, and saved watches, and it changes them through player
 * actions and a repeating timer. Creating a listing charges a fee and inserts a row. Buying,
 * winning or an accepted offer withdraws from the buyer, pays the seller less tax through
 * settleSale, and moves items to the inventory or to a collection box of stored stacks. Each
 * listing has at most one local Leader, whose holds cover the bidder's maximum, and expireDue
 * charges only the committed amount. When the sync bus is enabled, conditional row updates settle
 * races between servers, and short messages tell other servers to reread or drop listings and
 * release holds.
 */
package net.lorletix.economy.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.MarketTradeEvent;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.Hold;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The auction-house engine. */
public final class MarketService {

    /**
     * The bidder leading one listing on this server. It keeps the amount committed so far, the
     * most they agreed to pay, and every balance hold taken toward that maximum. The list gains
     * one hold each time the leader raises their own max, and release() frees them all together.
     */
    private static final class Leader {

        private final String bidder;
        private final String name;
        /**
         * Both amounts are mutable. bid() raises max when the leader tops up their own bid, and it
         * sets committed when a challenger is beaten by the leader's autobid.
         */
        private BigDecimal committed;
        private BigDecimal max;
        private final List<Hold> holds = new ArrayList<>();

        Leader(String bidder, String name, BigDecimal committed, BigDecimal max, Hold hold) {
            this.bidder = bidder;
            this.name = name;
            this.committed = committed;
            this.max = max;
            // A null hold is allowed, because load keeps a leader even when no funds at all could
            // be held for them.
            if (hold != null) {
                holds.add(hold);
            }
        }

        void add(Hold hold) {
            if (hold != null) {
                holds.add(hold);
            }
        }

        void release() {
            for (Hold held : holds) {
                held.release();
            }
            // The list is emptied after releasing, so a second release() call frees nothing more.
            holds.clear();
        }
    }

    /** A bid's standing, whether it belongs to this server or — on a network — to another live server's. */
    private record Standing(String bidder, String name, BigDecimal committed, BigDecimal max, Leader local) { }

    /**
     * What the market currently suggests a good price for an item.
     *
     * @param median the typical price for one item, from recent completed trades
     * @param low the lowest recent trade
     * @param high the highest recent trade
     * @param samples how many recent trades the figures come from
     * @param shopPrice the administrator shop's buy price for the item, or {@code null} if it does not sell there
     */
    public record PriceHint(BigDecimal median, BigDecimal low, BigDecimal high, int samples, BigDecimal shopPrice) {

        /** Whether there is anything to suggest at all. */
        public boolean known() {
            // True with at least one recent sale or a positive shop price. A shop price of zero on
            // its own counts as nothing to suggest.
            return samples > 0 || (shopPrice != null && shopPrice.signum() > 0);
        }

        /** The single figure a price field should start from: the market's, when it has one. */
        public BigDecimal suggestion() {
            // Recent sales win over the shop. With neither, the suggestion is zero.
            if (samples > 0) {
                return median;
            }
            return shopPrice == null ? BigDecimal.ZERO : shopPrice;
        }
    }

    /**
     * A player's trading record.
     *
     * @param active listings currently up for sale
     * @param sold how many of their listings have completed
     * @param earned currency received from sales, before tax
     * @param bought how many times they have bought
     * @param spent currency paid for purchases
     * @param bestSale the most valuable single listing they ever sold
     * @param bestItem the item it sold
     */
    public record Stats(int active, int sold, BigDecimal earned, int bought, BigDecimal spent,
                        BigDecimal bestSale, String bestItem) {
    }

    /** Result of every operation. */
    public enum Outcome {
        /**
         * Failing calls return one of these, and Result.amount carries the figure the player
         * needs, such as minPrice for PRICE_TOO_LOW or the slot count for TOO_MANY.
         */
        OK, DISABLED, BLACKLISTED, PRICE_TOO_LOW, PRICE_TOO_HIGH, TOO_MANY, NO_ITEM,
        NOT_ENOUGH_MONEY, NOT_FOUND, NOT_YOURS, OWN_LISTING, BID_TOO_LOW, CANCELLED,
        NOT_AN_AUCTION, HAS_BIDS, WATCH_LIMIT, CREATIVE, ERROR
    }

    /**
     * The outcome of creating, buying, or bidding on a listing.
     *
     * @param outcome what happened
     * @param listing the affected listing, when there is one
     * @param amount a relevant amount: the fee paid, the minimum bid, the missing funds, …
     */
    public record Result(Outcome outcome, Listing listing, BigDecimal amount) {

        /** Whether the operation succeeded. */
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    private final EconomyCore core;
    /**
     * Active listings by id. browse, countOf, expireDue and the buy and bid paths read this map,
     * and each entry is removed as soon as its listing is sold, cancelled or expired.
     */
    private final Map<Long, Listing> listings = new ConcurrentHashMap<>();
    /**
     * Listing id to the bidder leading it on this server, with their holds. When the lead belongs
     * to another server there is no entry here, and standing() falls back to the bid table or the
     * listing itself.
     */
    private final Map<Long, Leader> leaders = new ConcurrentHashMap<>();
    /** Owner → server watches, cached in memory because they are matched against every new listing. */
    private final Map<String, List<WatchEntry>> watches = new ConcurrentHashMap<>();
    /** How many times each listing has been auto-relisted. */
    private final Map<Long, Integer> relistCount = new ConcurrentHashMap<>();

    /** The negotiation lane: offers to buy items that are not listed. */
    private final OfferBook offers;

    /**
     * These defaults are the same ones reload falls back to for a missing key. Durations are in
     * milliseconds, so 172,800,000 is 48 hours and 604,800,000 is seven days. Percentages are
     * plain percent, so 2.0 means 2%.
     */
    private boolean enabled = true;
    private double listingFeePercent = 2.0D;
    private double saleTaxPercent = 5.0D;
    private BigDecimal minPrice = BigDecimal.ONE;
    private BigDecimal maxPrice = BigDecimal.valueOf(100_000_000L);
    private long defaultDuration = 172_800_000L;
    private long maxDuration = 604_800_000L;
    private int maxListings = 5;
    private BigDecimal broadcastAbove = BigDecimal.valueOf(100_000L);
    private double minBidIncrementPercent = 5.0D;
    /**
     * A bid placed with no more than antiSnipeWindow ms left moves the end to now plus
     * antiSnipeExtend. Zero in either one turns this off.
     */
    private long antiSnipeWindow = 30_000L;
    private long antiSnipeExtend = 30_000L;
    private BigDecimal buyConfirmAbove = BigDecimal.valueOf(10_000L);
    private int autoRelistLimit = 3;
    private int saleHistoryDays = 14;
    private int watchlistMax = 10;
    private boolean bundlesEnabled = true;
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);

    public MarketService(EconomyCore core) {
        this.core = core;
        this.offers = new OfferBook(core, this);
    }

    /**
     * Rebuilds memory from the database: config first, then active listings, then active bids,
     * then watches and the offer lane. Listings must come before bids, because each bid row is
     * matched to a listing already in memory, and bids whose listing is not there are skipped.
     */
    public void load() {
        reload();
        listings.clear();
        leaders.clear();
        watches.clear();
        Database db = core.database();
        db.query("SELECT id, seller, seller_name, item, amount, kind, currency, price, bin_price, bid,"
                + " bidder, bidder_name, bid_count, item_key, bundle_items, auto_relist, created_at, expires_at, state"
                + " FROM " + db.tListings + " WHERE state = 'ACTIVE'", rows -> {
            // If the stored item cannot be decoded, the listing stays out of memory, while its row
            // remains ACTIVE in the table.
            ItemStack item = Items.decode(rows.getString(4));
            if (item == null) {
                return null;
            }
            Listing listing = new Listing(rows.getLong(1), rows.getString(2), rows.getString(3),
                    item, rows.getInt(5), Listing.Kind.valueOf(rows.getString(6)),
                    rows.getString(7), rows.getBigDecimal(8), rows.getBigDecimal(9), rows.getBigDecimal(10),
                    rows.getString(11), rows.getString(12), rows.getInt(13), rows.getString(14),
                    rows.getInt(16) == 1, rows.getLong(17), rows.getLong(18),
                    Listing.State.valueOf(rows.getString(19)));
            // Bundle parts are stored as one string joined by ';', the same way register writes
            // them. Parts that fail to decode are dropped from the bundle.
            String bundled = rows.getString(15);
            if (bundled != null && !bundled.isBlank()) {
                for (String encoded : bundled.split(";")) {
                    ItemStack part = Items.decode(encoded);
                    if (part != null) {
                        listing.bundleItems().add(part);
                    }
                }
            }
            listings.put(listing.id(), listing);
            return null;
        });
        db.query("SELECT listing_id, bidder, bidder_name, amount, max_amount FROM " + db.tBids
                + " WHERE state = 'ACTIVE'", rows -> {
            long listingId = rows.getLong(1);
            Listing listing = listings.get(listingId);
            if (listing == null) {
                return null;
            }
            BigDecimal committed = rows.getBigDecimal(4);
            BigDecimal max = rows.getBigDecimal(5);
            // Holds live only in memory, so they are taken again on start. The full max is tried
            // first. If the bidder cannot cover it, only the committed amount is held and max is
            // lowered to match. If even that fails, the Leader is kept with no hold.
            Hold hold = core.economy().hold(rows.getString(2), listing.currency(), max);
            if (!hold.ok()) {
                hold = core.economy().hold(rows.getString(2), listing.currency(), committed);
                max = committed;
            }
            leaders.put(listingId, new Leader(rows.getString(2), rows.getString(3), committed, max,
                    hold.ok() ? hold : null));
            return null;
        });
        db.query("SELECT id, owner, keyword, material, max_price, created_at FROM " + db.tWatchlist, rows -> {
            // A material name that no longer matches any Material becomes null rather than failing
            // the row.
            Material material = rows.getString(4) == null ? null : Material.matchMaterial(rows.getString(4));
            WatchEntry entry = new WatchEntry(rows.getLong(1), rows.getString(2), rows.getString(3),
                    material, rows.getBigDecimal(5), rows.getLong(6));
            // Watches are grouped per owner in a mutable list, which addWatch and removeWatch
            // later change in place.
            watches.computeIfAbsent(entry.owner(), key -> new ArrayList<>()).add(entry);
            return null;
        });
        offers.load();
        core.logger().info("Auction house: " + listings.size() + " active listings, "
                + watches.size() + " players watching.");
    }

    /**
     * Rereads market.yml. If that file is absent the current values stay, although the offer lane
     * has already been reloaded by then. getInt is passed a default plus an allowed range, for
     * example 1 to 100 for max-listings.
     */
    public void reload() {
        offers.reload();

        ConfigFile file = core.configs().get("market.yml");
        if (file == null) {
            return;
        }
        enabled = file.getBool("auction.enabled", true);
        listingFeePercent = file.getDouble("auction.listing-fee-percent", 2.0D);
        saleTaxPercent = file.getDouble("auction.sale-tax-percent", 5.0D);
        minPrice = file.getDecimal("auction.min-price", BigDecimal.ONE);
        maxPrice = file.getDecimal("auction.max-price", BigDecimal.valueOf(100_000_000L));
        defaultDuration = file.getMillis("auction.default-duration", 172_800_000L);
        maxDuration = file.getMillis("auction.max-duration", 604_800_000L);
        maxListings = file.getInt("auction.max-listings", 5, 1, 100);
        broadcastAbove = file.getDecimal("auction.broadcast-above", BigDecimal.valueOf(100_000L));
        minBidIncrementPercent = file.getDouble("auction.min-bid-increment-percent", 5.0D);
        antiSnipeWindow = file.getMillis("auction.anti-snipe", 30_000L);
        antiSnipeExtend = file.getMillis("auction.anti-snipe-extend", 30_000L);
        buyConfirmAbove = file.getDecimal("auction.buy-confirm-above", BigDecimal.valueOf(10_000L));
        autoRelistLimit = file.getInt("auction.auto-relist-limit", 3, 0, 50);
        saleHistoryDays = file.getInt("auction.sale-history-days", 14, 1, 365);
        watchlistMax = file.getInt("auction.watchlist-max", 10, 1, 100);
        bundlesEnabled = file.getBool("auction.bundles-enabled", true);
        // The blacklist is rebuilt from scratch. Names are trimmed and upper-cased, and any that
        // match no Material are skipped without a message.
        blacklist.clear();
        for (String name : file.getStringList("auction.blacklist")) {
            Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (material != null) {
                blacklist.add(material);
            }
        }
    }

    /**
     * Runs expiry and the ending-soon warning every 300 ticks, which is 15 seconds at 20 ticks per
     * second, after a first delay of the same length. Only the server the sync bus reports as
     * primary does this work, so each lot is settled by one server. An exception is reported and
     * caught inside the task, so later runs still happen.
     */
    public void startTasks() {
        core.scheduler().globalTimer(() -> {
            try {
                if (!core.sync().primary()) {
                    return;
                }
                expireDue();
                offers.expireDue();
                warnEndingSoon();
            } catch (Exception e) {
                core.errors().report(e, "auction expiry");
            }
        }, 20L * 15L, 20L * 15L);
    }

    /**
     * Frees every local hold and forgets the leaders. Their bid rows stay ACTIVE in the database,
     * so load takes the holds again on the next start.
     */
    public void shutdown() {
        for (Leader leader : leaders.values()) {
            leader.release();
        }
        leaders.clear();
        offers.shutdown();
    }

    /** Gives the negotiation lane access to the listings it attaches offers to. */
    public OfferBook offers() {
        return offers;
    }

    /**
     * Completes a sale for the offer lane.
     *
     * <p>A competitor could have been holding an auction bid on the listing; that is unwound before the
     * item moves, as a buy now would unwind it.</p>
     */
    void completeSale(Listing listing, String buyer, String buyerName, BigDecimal price, Currency currency) {
        // Any local leader's holds are freed first, so an auction leader is not left with funds
        // set aside for a listing that has gone.
        Leader leader = leaders.remove(listing.id());
        if (leader != null) {
            leader.release();
        }
        // If a bidder other than the buyer held the lead, other servers are asked to release that
        // bidder's hold and the bidder is told the listing ended. No hold here is kept for a buyer
        // who was also the leader.
        if (listing.bidder() != null && !listing.bidder().equals(buyer)) {
            releaseElsewhere(listing.id(), listing.bidder());
            core.tell(listing.bidder(), "market.bin-ended",
                    "item", Items.name(listing.item()), "player", buyerName);
        }
        // settleSale removes the listing and records the sale before any item moves.
        settleSale(listing, buyer, buyerName, price, currency);
        // Items from an offer always go to the buyer's collection box, never straight into an
        // inventory, and wake then tells the buyer wherever they are online.
        if (listing.bundle()) {
            for (ItemStack part : listing.bundleItems()) {
                claim(buyer, part, "auction:offer");
            }
        } else {
            claim(buyer, listing.fullStack(), "auction:offer");
        }
        wake(buyer);
    }

    public boolean enabled() {
        return enabled;
    }

    /** Creates a listing, taking the item from the seller's hand. */
    public Result create(Player seller, ItemStack hand, BigDecimal price, Listing.Kind kind, long duration,
                         BigDecimal binPrice, boolean autoRelist) {
        if (hand == null || hand.getType() == Material.AIR) {
            return new Result(Outcome.NO_ITEM, null, BigDecimal.ZERO);
        }
        // A listing stores one item as a template plus a count, so a hand of 32 becomes a template
        // of amount 1 with amount 32. The hand is cleared only after register succeeds, so any
        // refusal leaves the item with the player.
        ItemStack template = hand.clone();
        int amount = template.getAmount();
        template.setAmount(1);
        Result result = register(seller, template, amount, List.of(), price, kind, duration, binPrice, autoRelist);
        if (result.ok()) {
            seller.getInventory().setItemInMainHand(null);
        }
        return result;
    }

    /** Creates a listing from a stack without taking it from the seller's inventory. */
    public Result list(Player seller, ItemStack stack, BigDecimal price, Listing.Kind kind, long duration,
                       BigDecimal binPrice, boolean autoRelist) {
        if (stack == null || stack.getType() == Material.AIR) {
            return new Result(Outcome.NO_ITEM, null, BigDecimal.ZERO);
        }
        // Same conversion as create, but nothing is removed from the seller's inventory here.
        ItemStack template = stack.clone();
        int amount = template.getAmount();
        template.setAmount(1);
        return register(seller, template, amount, List.of(), price, kind, duration, binPrice, autoRelist);
    }

    /** Bundle listing: several different stacks sold as one. They are taken from the seller's inventory. */
    public Result createBundle(Player seller, List<ItemStack> stacks, BigDecimal price,
                               Listing.Kind kind, long duration, BigDecimal binPrice) {
        if (!bundlesEnabled) {
            return new Result(Outcome.DISABLED, null, BigDecimal.ZERO);
        }
        if (stacks == null || stacks.isEmpty()) {
            return new Result(Outcome.NO_ITEM, null, BigDecimal.ZERO);
        }
        // Each stack's type is checked here because register checks only the cover, which is the
        // first stack.
        for (ItemStack stack : stacks) {
            if (stack != null && blacklist.contains(stack.getType())) {
                return new Result(Outcome.BLACKLISTED, null, BigDecimal.ZERO);
            }
        }
        // The cover keeps its own amount, and the listing amount is the sum over all stacks, so
        // stacks of 16 and 5 give 21.
        ItemStack cover = stacks.get(0).clone();
        int amount = 0;
        for (ItemStack stack : stacks) {
            amount += stack.getAmount();
        }

        // Similar stacks, meaning the same item apart from amount, are merged into one
        // requirement. Two stacks of 32 of one item then need 64 in the inventory, instead of two
        // separate checks of 32 that a single stack of 32 would pass.
        Map<ItemStack, Integer> needed = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            ItemStack key = null;
            for (ItemStack seen : needed.keySet()) {
                if (seen.isSimilar(stack)) {
                    key = seen;
                    break;
                }
            }
            if (key == null) {
                needed.put(stack, stack.getAmount());
            } else {
                needed.merge(key, stack.getAmount(), Integer::sum);
            }
        }
        for (Map.Entry<ItemStack, Integer> entry : needed.entrySet()) {
            if (!seller.getInventory().containsAtLeast(entry.getKey(), entry.getValue())) {
                return new Result(Outcome.NO_ITEM, null, BigDecimal.ZERO);
            }
        }

        // Bundles are registered with auto-relist off.
        Result result = register(seller, cover, amount, stacks, price, kind, duration, binPrice, false);
        if (result.ok()) {
            // Items are removed only once the listing exists. The earlier containsAtLeast checks
            // are what let every removeItem find enough.
            for (ItemStack stack : stacks) {
                seller.getInventory().removeItem(stack);
            }
        }
        return result;
    }

    /**
     * Shared checks and persistence for create, list and createBundle. The checks run in a fixed
     * order, from enabled through the price range to the slot count, so nothing is charged until
     * every check has passed. Then the fee is taken and the row inserted, and only after both does
     * the listing enter memory, get announced and reach watchers.
     */
    private Result register(Player seller, ItemStack template, int amount, List<ItemStack> bundle,
                            BigDecimal price, Listing.Kind kind, long duration, BigDecimal binPrice,
                            boolean autoRelist) {
        if (!enabled) {
            return new Result(Outcome.DISABLED, null, BigDecimal.ZERO);
        }
        if (core.sellingBlocked(seller)) {
            return new Result(Outcome.CREATIVE, null, BigDecimal.ZERO);
        }
        if (blacklist.contains(template.getType())) {
            return new Result(Outcome.BLACKLISTED, null, BigDecimal.ZERO);
        }
        // A null price is refused as too low, and the minimum is returned as the figure to meet.
        if (price == null || price.compareTo(minPrice) < 0) {
            return new Result(Outcome.PRICE_TOO_LOW, null, minPrice);
        }
        if (price.compareTo(maxPrice) > 0) {
            return new Result(Outcome.PRICE_TOO_HIGH, null, maxPrice);
        }
        // A Buy Now price of zero or less means there is none. A positive one below the start
        // price is refused, and the start price is returned.
        if (binPrice != null && binPrice.signum() > 0 && binPrice.compareTo(price) < 0) {
            return new Result(Outcome.PRICE_TOO_LOW, null, price);
        }
        // Slots are counted from the in-memory listings, so only active listings use them up.
        int slots = slotsOf(seller);
        if (countOf(seller.getUniqueId().toString()) >= slots) {
            return new Result(Outcome.TOO_MANY, null, BigDecimal.valueOf(slots));
        }

        Currency currency = core.currencies().primary();
        // The fee is a percentage of the start price in the primary currency, rounded by that
        // currency. For example, 1000 at 2% gives 20.000000, which rounds to 20.
        BigDecimal fee = currency.round(price.multiply(BigDecimal.valueOf(listingFeePercent))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        // Holders of the tax-bypass permission list without paying any fee.
        if (seller.hasPermission("shadoweconomy.bypass.tax")) {
            fee = BigDecimal.ZERO;
        }
        if (fee.signum() > 0) {
            TxResult paid = core.economy().withdraw(seller.getUniqueId().toString(), currency.id(),
                    fee, TxType.MARKET_FEE, "auction:listing-fee");
            if (!paid.ok()) {
                return new Result(Outcome.NOT_ENOUGH_MONEY, null, paid.missing());
            }
        }

        // Zero or a negative duration means the default. Any other value is capped at the maximum,
        // so asking for ten days gives seven with the default maximum.
        long now = System.currentTimeMillis();
        long expires = now + Math.min(maxDuration, duration <= 0L ? defaultDuration : duration);
        String itemKey = Items.key(template);
        // Bundle parts are joined with ';', matching the split in load and readListing. A
        // single-item listing stores null.
        StringBuilder bundled = new StringBuilder();
        for (ItemStack stack : bundle) {
            if (!bundled.isEmpty()) {
                bundled.append(';');
            }
            bundled.append(Items.encode(stack));
        }

        Database db = core.database();
        long id = db.insert("INSERT INTO " + db.tListings
                        + " (seller, seller_name, item, display, amount, kind, currency, price, bin_price, bid,"
                        + " bidder, bidder_name, bid_count, item_key, bundle_items, auto_relist, created_at,"
                        + " expires_at, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL, 0, ?, ?, ?, ?, ?, 'ACTIVE')",
                seller.getUniqueId().toString(), seller.getName(), Items.encode(template),
                Items.name(template), amount, kind.name(), currency.id(), price,
                binPrice != null && binPrice.signum() > 0 ? binPrice : null,
                itemKey, bundled.isEmpty() ? null : bundled.toString(), autoRelist ? 1 : 0, now, expires);
        // A negative id means the insert failed. The fee already taken is paid back as a plain
        // deposit, and the item is not taken, because callers remove it only after OK.
        if (id < 0L) {
            if (fee.signum() > 0) {
                core.economy().deposit(seller.getUniqueId().toString(), currency.id(),
                        fee, TxType.DEPOSIT, "auction:listing-fee refund");
            }
            return new Result(Outcome.ERROR, null, BigDecimal.ZERO);
        }

        Listing listing = new Listing(id, seller.getUniqueId().toString(), seller.getName(), template,
                amount, kind, currency.id(), price, binPrice != null && binPrice.signum() > 0 ? binPrice : null,
                null, null, null, 0, itemKey, autoRelist, now, expires, Listing.State.ACTIVE);
        listing.bundleItems().addAll(bundle);
        listings.put(id, listing);
        announce("+", id);
        notifyWatchers(listing);

        // Very high start prices are broadcast to the server, and a threshold of zero or less
        // turns this off.
        if (broadcastAbove.signum() > 0 && price.compareTo(broadcastAbove) >= 0) {
            core.messages().broadcast("market.broadcast",
                    "player", seller.getName(), "item", Items.name(template),
                    "amount", String.valueOf(amount),
                    "price", currency.format(price, Locale.getDefault()), "id", String.valueOf(id));
        }
        // On success the amount is the fee that was charged, which is zero when it was bypassed.
        return new Result(Outcome.OK, listing, fee);
    }

    /** Listing slots the player holds: the base from config plus {@code shadoweconomy.market.slots.N} grants. */
    public int slotsOf(Player player) {
        // The largest numeric grant wins over the base and never lowers it. With a base of 5,
        // slots.10 gives 10 and slots.3 still gives 5. Grants set to false, and suffixes that are
        // not numbers, are ignored.
        int best = maxListings;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String node = info.getPermission();
            if (!node.startsWith("shadoweconomy.market.slots.")) {
                continue;
            }
            try {
                best = Math.max(best, Integer.parseInt(node.substring("shadoweconomy.market.slots.".length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /**
     * Buy Now for any listing that has a positive Buy Now price, whether it is a fixed-price
     * listing or an auction that keeps one.
     */
    public Result buy(Player buyer, Listing listing) {
        if (listing == null || !listing.active() || listing.expired()) {
            return new Result(Outcome.NOT_FOUND, null, BigDecimal.ZERO);
        }
        if (listing.seller().equals(buyer.getUniqueId().toString())) {
            return new Result(Outcome.OWN_LISTING, listing, BigDecimal.ZERO);
        }
        // With no positive Buy Now price there is nothing to buy outright, so the call is refused
        // as NOT_AN_AUCTION.
        BigDecimal price = listing.buyNowPrice();
        if (price == null || price.signum() <= 0) {
            return new Result(Outcome.NOT_AN_AUCTION, listing, BigDecimal.ZERO);
        }
        Currency currency = core.currencies().get(listing.currency());

        // The trade event is fired before any state changes, so a listener that cancels it leaves
        // the listing untouched.
        MarketTradeEvent event = new MarketTradeEvent(MarketTradeEvent.Source.AUCTION, buyer,
                Bukkit.getOfflinePlayer(UUID.fromString(listing.seller())),
                listing.fullStack(), listing.totalItems(), price, currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return new Result(Outcome.CANCELLED, listing, BigDecimal.ZERO);
        }

        // claimSale takes the row across servers and always succeeds when the bus is off. If it
        // fails, another server is completing the sale, so the local copy is dropped. close(SOLD)
        // then guards against other callers on this server.
        if (!claimSale(listing, buyer.getUniqueId().toString())) {
            listings.remove(listing.id());
            return new Result(Outcome.NOT_FOUND, listing, BigDecimal.ZERO);
        }
        if (!listing.close(Listing.State.SOLD)) {
            unclaimSale(listing);
            return new Result(Outcome.NOT_FOUND, listing, BigDecimal.ZERO);
        }
        TxResult paid = core.economy().withdraw(buyer.getUniqueId().toString(), currency.id(),
                price, TxType.MARKET_SALE, "auction:buy #" + listing.id());
        // A failed withdrawal reopens the listing and clears the claim so it can be sold again,
        // and the amount returned is the shortfall.
        if (!paid.ok()) {
            listing.reopen();
            unclaimSale(listing);
            return new Result(Outcome.NOT_ENOUGH_MONEY, listing, paid.missing());
        }
        // The leader's holds are freed, other servers drop their hold for the shown bidder, and
        // the open bid rows are closed before the sale is settled.
        Leader leader = leaders.remove(listing.id());
        if (leader != null) {
            leader.release();
        }
        if (listing.bidder() != null) {
            releaseElsewhere(listing.id(), listing.bidder());
            closeBids(listing.id());
            core.tell(listing.bidder(), "market.bin-ended",
                    "item", Items.name(listing.item()), "player", buyer.getName());
        }
        settleSale(listing, buyer.getUniqueId().toString(), buyer.getName(), price, currency);
        // The buyer is online here, so items go into the inventory where they fit and to the
        // collection box otherwise. On success the amount is the price paid.
        deliver(buyer, listing);
        return new Result(Outcome.OK, listing, price);
    }

    /** Places an autobid: {@code maxAmount} is held; only the committed amount is charged at the end. */
    public synchronized Result bid(Player bidder, Listing listing, BigDecimal maxAmount) {
        if (listing == null || !listing.active() || listing.kind() != Listing.Kind.AUCTION) {
            return new Result(Outcome.NOT_AN_AUCTION, listing, BigDecimal.ZERO);
        }
        if (listing.expired()) {
            return new Result(Outcome.NOT_FOUND, listing, BigDecimal.ZERO);
        }
        if (listing.seller().equals(bidder.getUniqueId().toString())) {
            return new Result(Outcome.OWN_LISTING, listing, BigDecimal.ZERO);
        }
        Currency currency = core.currencies().get(listing.currency());
        // The minimum is the start price when there is no bid yet, and otherwise the current bid
        // plus one step.
        BigDecimal minimum = minimumBid(listing);
        if (maxAmount == null || maxAmount.compareTo(minimum) < 0) {
            return new Result(Outcome.BID_TOO_LOW, listing, minimum);
        }
        // The max is rounded only after the minimum check, so rounding can leave it just under the
        // minimum.
        maxAmount = currency.round(maxAmount);
        String owner = bidder.getUniqueId().toString();
        Standing standing = standing(listing);
        // The step is computed from the listing's current price, so every case below uses the same
        // step.
        BigDecimal step = step(listing.currentPrice(), currency);

        // A leader may only raise their own max. With a max of 300 and a step of 10, anything up
        // to 300 is refused, and 310 is returned as the figure to beat.
        if (standing != null && standing.bidder().equals(owner)) {
            if (maxAmount.compareTo(standing.max()) <= 0) {
                return new Result(Outcome.BID_TOO_LOW, listing, standing.max().add(step));
            }
            // For a local leader only the difference is held. Going from 300 to 450 holds 150
            // more. The committed amount does not change, so raising one's own max never raises
            // the price.
            if (standing.local() != null) {
                Hold extra = core.economy().hold(owner, currency.id(),
                        maxAmount.subtract(standing.local().max));
                if (!extra.ok()) {
                    return new Result(Outcome.NOT_ENOUGH_MONEY, listing, extra.missing());
                }
                standing.local().max = maxAmount;
                standing.local().add(extra);
            } else {
                Hold fresh = core.economy().hold(owner, currency.id(), maxAmount);
                if (!fresh.ok()) {
                    return new Result(Outcome.NOT_ENOUGH_MONEY, listing, fresh.missing());
                }
                leaders.put(listing.id(),
                        new Leader(owner, bidder.getName(), standing.committed(), maxAmount, fresh));
                releaseElsewhere(listing.id(), owner);
            }
            persistBid(listing, owner, bidder.getName(), standing.committed(), maxAmount);
            extendIfSniped(listing);
            save(listing);
            return new Result(Outcome.OK, listing, standing.committed());
        }

        // The challenger's full max is held before anything else. Every path below that does not
        // leave this bidder leading releases this hold.
        Hold hold = core.economy().hold(owner, currency.id(), maxAmount);
        if (!hold.ok()) {
            return new Result(Outcome.NOT_ENOUGH_MONEY, listing, hold.missing());
        }

        if (standing == null) {
            // A first bid commits exactly the minimum, which is the start price, however much
            // higher the bidder's max is.
            BigDecimal committed = currency.round(minimum);
            if (!claimLead(listing, committed)) {
                hold.release();
                return outrun(listing);
            }
            // The local leader is recorded only after claimLead has won the row, so a lost race
            // leaves no Leader or hold behind.
            leaders.put(listing.id(), new Leader(owner, bidder.getName(), committed, maxAmount, hold));
            listing.bid(committed, owner, bidder.getName());
            listing.countBid();
            // From the first bid on, the listing can no longer be bought outright.
            dropBuyNow(listing);
            persistBid(listing, owner, bidder.getName(), committed, maxAmount);
            extendIfSniped(listing);
            save(listing);
            return new Result(Outcome.OK, listing, committed);
        }

        if (maxAmount.compareTo(standing.max()) > 0) {
            // New leader: the challenger commits the defended max plus a step, capped at their own max.
            BigDecimal committed = currency.round(standing.max().add(step).min(maxAmount));
            if (!claimLead(listing, committed)) {
                hold.release();
                return outrun(listing);
            }
            // The old leader's local holds are freed, their bid rows are marked OUTBID, other
            // servers are asked to release them, and they are told the new amount.
            if (standing.local() != null) {
                standing.local().release();
            }
            leaders.remove(listing.id());
            markLosing(listing.id(), standing.bidder());
            releaseElsewhere(listing.id(), standing.bidder());
            core.tell(standing.bidder(), "market.outbid", "item", Items.name(listing.item()),
                    "amount", currency.format(committed, Locale.getDefault()), "id", String.valueOf(listing.id()));

            leaders.put(listing.id(), new Leader(owner, bidder.getName(), committed, maxAmount, hold));
            listing.bid(committed, owner, bidder.getName());
            listing.countBid();
            persistBid(listing, owner, bidder.getName(), committed, maxAmount);
            extendIfSniped(listing);
            save(listing);
            return new Result(Outcome.OK, listing, committed);
        }

        // Not above the standing max: the defender keeps the lead, raised to the challenger's max plus a step.
        BigDecimal defended = currency.round(maxAmount.add(step).min(standing.max()));
        // For example, with a defended max of 300, a step of 10 and a challenger max of 250, the
        // defender now commits min(260, 300) = 260. The challenger's hold is freed, since they are
        // not leading.
        hold.release();
        if (standing.local() != null) {
            standing.local().committed = defended;
        }
        listing.bid(defended, standing.bidder(), standing.name());
        listing.countBid();
        // The losing bid is written at the challenger's max and then marked OUTBID, so the history
        // shows it. The defender's row is rewritten with the new committed amount.
        persistBid(listing, owner, bidder.getName(), maxAmount, maxAmount);
        markLosing(listing.id(), owner);
        persistBid(listing, standing.bidder(), standing.name(), defended, standing.max());
        extendIfSniped(listing);
        save(listing);
        // The challenger gets BID_TOO_LOW along with the next figure worth trying, 270 in the
        // example above.
        return new Result(Outcome.BID_TOO_LOW, listing, defended.add(step));
    }

    /**
     * Who holds a bid right now: locally, or — on a network — whichever server won the last compare-and-set.
     */
    private Standing standing(Listing listing) {
        // The sources are tried in order: the local Leader, then on a network the newest active
        // bid row of the bidder shown on the listing, and then the listing's own bid.
        Leader local = leaders.get(listing.id());
        if (local != null) {
            return new Standing(local.bidder, local.name, local.committed, local.max, local);
        }
        // A listing without a shown bidder or bid has no standing, which bid() treats as the first
        // bid.
        if (listing.bidder() == null || listing.bid() == null) {
            return null;
        }
        SyncBus bus = core.sync();
        if (bus != null && bus.enabled()) {
            Database db = core.database();
            List<Standing> rows = db.query("SELECT bidder, bidder_name, amount, max_amount FROM " + db.tBids
                            + " WHERE listing_id = ? AND bidder = ? AND state = 'ACTIVE' ORDER BY ts DESC LIMIT 1",
                    result -> new Standing(result.getString(1), result.getString(2),
                            result.getBigDecimal(3), result.getBigDecimal(4), null),
                    listing.id(), listing.bidder());
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        // When no max is known, it is taken to equal the visible bid.
        return new Standing(listing.bidder(), listing.bidderName(), listing.bid(), listing.bid(), null);
    }

    /**
     * Bids are checked against the local in-memory listing, so two servers can race. Only the one whose
     * write is still the best bid when the row is updated may take the lead. Off the network there is no
     * other server, so the lead is always taken.
     */
    private boolean claimLead(Listing listing, BigDecimal committed) {
        SyncBus bus = core.sync();
        if (bus == null || !bus.enabled()) {
            return true;
        }
        Database db = core.database();
        // The bid is written only if it is higher than the one stored. With 200 stored, committing
        // 210 updates one row. If another server already wrote 220, no row changes and outrun
        // follows. Only the bid column is written here, and save later writes the bidder.
        int rows = db.update("UPDATE " + db.tListings + " SET bid = ?"
                        + " WHERE id = ? AND state = 'ACTIVE' AND (bid IS NULL OR bid < ?)",
                committed, listing.id(), committed);
        return rows > 0;
    }

    /** Another server raised the price while this one was reading it. Use the figure they wrote. */
    private Result outrun(Listing listing) {
        // The listing is reread, and the other server's bid is copied into the local object, so
        // the minimum returned is based on the figure they wrote.
        Listing fresh = readListing(listing.id());
        if (fresh != null) {
            listing.bid(fresh.bid(), fresh.bidder(), fresh.bidderName());
            listings.put(listing.id(), listing);
        }
        return new Result(Outcome.BID_TOO_LOW, listing, minimumBid(listing));
    }

    public BigDecimal minimumBid(Listing listing) {
        Currency currency = core.currencies().get(listing.currency());
        // A first bid needs only the start price, with no step added.
        if (listing.bid() == null || listing.bid().signum() <= 0) {
            return listing.price();
        }
        // For example, a bid of 200 with a 5% increment needs 210.
        return currency.round(listing.bid().add(step(listing.bid(), currency)));
    }

    private BigDecimal step(BigDecimal reference, Currency currency) {
        // The step is a percentage of the reference, rounded up at four decimals and never below
        // one unit. 5% of 200 gives 10. 5% of 10 gives 0.5, which is raised to 1.
        BigDecimal percent = reference.multiply(BigDecimal.valueOf(minBidIncrementPercent))
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.UP);
        return currency.round(percent.max(BigDecimal.ONE));
    }

    /** Anti-snipe: a bid inside the final window pushes the end time out again. */
    private void extendIfSniped(Listing listing) {
        if (antiSnipeWindow <= 0L || antiSnipeExtend <= 0L) {
            return;
        }
        // Outside the final window nothing changes. Inside it, the end is set from now and not
        // added to the old end, so a bid with 20 seconds left ends up with 30 seconds left.
        if (listing.millisLeft() > antiSnipeWindow) {
            return;
        }
        listing.expiresAt(System.currentTimeMillis() + antiSnipeExtend);
        Database db = core.database();
        db.update("UPDATE " + db.tListings + " SET expires_at = ? WHERE id = ?",
                listing.expiresAt(), listing.id());
        // The seller is told about the extension only if they are online on this server.
        Player seller = playerOf(listing.seller());
        if (seller != null) {
            core.messages().send(seller, "market.extended",
                    "item", Items.name(listing.item()),
                    "time", TimeUtil.compact(Duration.ofMillis(antiSnipeExtend)));
        }
    }

    /** Sellers cancel listings without bids; admins ({@code shadoweconomy.market.admin}) cancel anyone's. */
    public Result cancel(Player player, Listing listing) {
        // Only an active listing can be cancelled.
        if (listing == null || !listing.active()) {
            return new Result(Outcome.NOT_FOUND, null, BigDecimal.ZERO);
        }
        boolean admin = player.hasPermission("shadoweconomy.market.admin");
        if (!admin && !listing.seller().equals(player.getUniqueId().toString())) {
            return new Result(Outcome.NOT_YOURS, listing, BigDecimal.ZERO);
        }
        // Sellers cannot cancel once anyone holds a bid, whether the bid is known from a local
        // leader or shown on the listing, but admins can.
        if ((leaders.containsKey(listing.id()) || listing.bidder() != null) && !admin) {
            return new Result(Outcome.HAS_BIDS, listing, BigDecimal.ZERO);
        }
        // close decides which caller wins, so two cancels, or a cancel racing a sale, can end the
        // listing only once.
        if (!listing.close(Listing.State.CANCELLED)) {
            return new Result(Outcome.NOT_FOUND, null, BigDecimal.ZERO);
        }
        Leader leader = leaders.remove(listing.id());
        if (leader != null) {
            leader.release();
        }
        // Holds and bid rows are closed, along with the listing's offers, before the row is marked
        // CANCELLED and the items go back.
        closeBids(listing.id());
        offers.closeListing(listing.id());
        listings.remove(listing.id());
        announce("-", listing.id());
        Database db = core.database();
        db.update("UPDATE " + db.tListings + " SET state = 'CANCELLED' WHERE id = ?", listing.id());
        // Items always return through the seller's collection box, since the seller may be
        // offline.
        giveBack(listing, "auction:cancelled");
        return new Result(Outcome.OK, listing, BigDecimal.ZERO);
    }

    /** Admin removal of any listing, disputed or not: outstanding bids are released, the item goes back. */
    public void forceCancel(Listing listing) {
        // Unlike cancel there are no ownership or bid checks. close alone stops a second removal
        // of the same listing.
        if (!listing.close(Listing.State.CANCELLED)) {
            return;
        }
        Leader leader = leaders.remove(listing.id());
        if (leader != null) {
            leader.release();
        }
        closeBids(listing.id());
        offers.closeListing(listing.id());
        listings.remove(listing.id());
        announce("-", listing.id());
        Database db = core.database();
        db.update("UPDATE " + db.tListings + " SET state = 'CANCELLED' WHERE id = ?", listing.id());
        giveBack(listing, "auction:cancelled");
    }

    private void settleSale(Listing listing, String buyer, String buyerName, BigDecimal price, Currency currency) {
        // Tax is a percentage of the final price. A sale of 1000 at 5% pays 50 tax, and the seller
        // receives 950.
        BigDecimal tax = currency.round(price.multiply(BigDecimal.valueOf(saleTaxPercent))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        BigDecimal toSeller = price.subtract(tax);
        core.economy().deposit(listing.seller(), currency.id(), toSeller,
                TxType.MARKET_SALE, "auction:sold #" + listing.id() + " to " + buyerName);
        if (tax.signum() > 0) {
            String sink = core.settings().taxAccount();
            // A blank tax account, or one named "server", means the tax goes to no account.
            if (sink == null || sink.isBlank() || sink.equalsIgnoreCase("server")) {
                // No tax account: the tax is only recorded, against the seller's id.
                core.transactions().record(TxType.MARKET_FEE, currency.id(), tax,
                        listing.seller(), null, "auction:tax #" + listing.id());
            } else {
                // Otherwise the tax is paid into a system account built from the configured name.
                core.economy().deposit(Ids.synthetic("system", sink), currency.id(), tax,
                        TxType.MARKET_FEE, "auction:tax #" + listing.id());
            }
        }

        long now = System.currentTimeMillis();
        // The stored price is overwritten with the final price, so for an auction the row holds
        // the winning bid. That is the figure priceHint, priceHistory and statsOf read.
        listing.state(Listing.State.SOLD);
        listing.sold(buyer, buyerName, now);
        listings.remove(listing.id());
        announce("-", listing.id());
        closeBids(listing.id());
        offers.closeListing(listing.id());
        Database db = core.database();
        db.update("UPDATE " + db.tListings + " SET state = 'SOLD', buyer = ?, buyer_name = ?,"
                        + " sold_at = ?, price = ? WHERE id = ?",
                buyer, buyerName, now, price, listing.id());

        // The seller is told the net amount and the tax separately.
        core.tell(listing.seller(), "market.sold",
                "item", Items.name(listing.item()), "amount", String.valueOf(listing.totalItems()),
                "buyer", buyerName,
                "total", currency.format(toSeller, Locale.getDefault()),
                "tax", currency.format(tax, Locale.getDefault()));
    }

    /** Hands sold items to the buyer, spilling whatever does not fit into the collection box. */
    private void deliver(Player buyer, Listing listing) {
        // Each bundle part is handled on its own. Parts that fit go into the inventory, and the
        // rest go to the collection box.
        if (listing.bundle()) {
            for (ItemStack part : listing.bundleItems()) {
                if (Items.space(buyer.getInventory(), part) >= part.getAmount()) {
                    Items.give(buyer, part, part.getAmount());
                } else {
                    claim(buyer.getUniqueId().toString(), part, "auction:bought");
                }
            }
            core.messages().send(buyer, "market.bundle-received",
                    "count", String.valueOf(listing.bundleItems().size()));
            return;
        }
        ItemStack stack = listing.item();
        // A single-item listing moves all or nothing. If the whole amount does not fit, the full
        // stack goes to the collection box.
        if (Items.space(buyer.getInventory(), stack) >= listing.amount()) {
            Items.give(buyer, stack, listing.amount());
        } else {
            claim(buyer.getUniqueId().toString(), listing.fullStack(), "auction:bought");
            core.messages().send(buyer, "market.to-claims");
        }
    }

    /** Returns a listing's items to its seller's collection box (expiry, cancel). */
    private void giveBack(Listing listing, String reason) {
        // Bundles return part by part, and other listings return as their full stack.
        if (listing.bundle()) {
            for (ItemStack part : listing.bundleItems()) {
                claim(listing.seller(), part, reason);
            }
            return;
        }
        claim(listing.seller(), listing.fullStack(), reason);
    }

    /**
     * Stores an item in the owner's collection box. Returns false if any part of it could not be stored;
     * those parts are logged so they can be given back by hand.
     */
    public boolean claim(String owner, ItemStack item, String reason) {
        // Nothing to store counts as stored, so air, a null item or a count of zero return true.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return true;
        }
        Database db = core.database();
        boolean stored = true;
        // Split into stacks no larger than the item's maximum stack size.
        int max = Math.max(1, item.getMaxStackSize());
        int left = item.getAmount();
        while (left > 0) {
            ItemStack stack = item.clone();
            stack.setAmount(Math.min(max, left));
            left -= stack.getAmount();
            String encoded = Items.encode(stack);
            // A failed row is logged, and the loop carries on with the rest, so the result reports
            // only whether every row was stored.
            if (encoded == null || db.update("INSERT INTO " + db.tClaims
                    + " (owner, item, display, reason, created_at) VALUES (?, ?, ?, ?, ?)",
                    owner, encoded, Items.name(stack), reason, System.currentTimeMillis()) <= 0) {
                stored = false;
                core.logger().warning("Collection box: could not store " + stack.getAmount() + "x "
                        + Items.name(stack) + " (" + stack.getType() + ") for " + owner + " [" + reason
                        + "]. Give it back by hand.");
            }
        }
        return stored;
    }

    /** Nudges the owner to come and collect, wherever on the network they happen to be. */
    void wake(String owner) {
        // A player on this server gets the pending-claims message directly. Otherwise, on a
        // network, the owner id is published for other servers.
        Player here = playerOf(owner);
        if (here != null) {
            notifyPending(here);
            return;
        }
        SyncBus bus = core.sync();
        if (bus != null && bus.enabled()) {
            bus.publish(SyncWiring.CLAIM, owner);
        }
    }

    /** A collection-box row: one stored stack and what landed it there. */
    public record ClaimRow(long id, ItemStack item, String reason, long createdAt) {
    }

    /** Everything waiting in the owner's collection box, oldest first. */
    public List<ClaimRow> claimsOf(String owner) {
        // Returns at most 200 rows, oldest first.
        Database db = core.database();
        return db.query("SELECT id, item, reason, created_at FROM " + db.tClaims
                        + " WHERE owner = ? ORDER BY created_at ASC LIMIT 200",
                rows -> {
                    ItemStack item = Items.decode(rows.getString(2));
                    return item == null ? null
                            : new ClaimRow(rows.getLong(1), item, rows.getString(3), rows.getLong(4));
                }, owner);
    }

    /** Moves one stored stack into the player's inventory, but only if it will fit whole. */
    public boolean collect(Player player, ClaimRow row) {
        // Nothing moves unless the whole stored stack fits, so a row is never split.
        if (Items.space(player.getInventory(), row.item()) < row.item().getAmount()) {
            return false;
        }
        Database db = core.database();
        // Deletion first: a row gives the item out exactly once or not at all.
        int deleted = db.update("DELETE FROM " + db.tClaims + " WHERE id = ?", row.id());
        // If no row was deleted, because it was already collected from another window or server,
        // nothing is given.
        if (deleted <= 0) {
            return false;
        }
        Items.give(player, row.item(), row.item().getAmount());
        return true;
    }

    public int claimCount(String owner) {
        Database db = core.database();
        // Counts every stored row for the owner, not the number of items.
        List<Integer> rows = db.query("SELECT COUNT(*) FROM " + db.tClaims + " WHERE owner = ?",
                result -> result.getInt(1), owner);
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    /** Ends listings whose time is up: auction winners are charged and receive the item. */
    public synchronized void expireDue() {
        // The loop works on a copy because entries are removed from the map as it runs.
        // close(EXPIRED) succeeds once per listing, so a listing ended elsewhere is skipped.
        for (Listing listing : new ArrayList<>(listings.values())) {
            if (!listing.expired() || !listing.close(Listing.State.EXPIRED)) {
                continue;
            }
            Leader leader = leaders.remove(listing.id());
            String winner = listing.bidder();
            BigDecimal winningBid = listing.bid();

            // An auction with a positive winning bid is settled for the winner.
            if (listing.kind() == Listing.Kind.AUCTION && winner != null
                    && winningBid != null && winningBid.signum() > 0) {
                Currency currency = core.currencies().get(listing.currency());
                String winnerName = leader != null ? leader.name : listing.bidderName();
                // The hold is dropped and other servers are told to drop theirs. Then the winner
                // is charged the committed bid only, not the held maximum.
                if (leader != null) {
                    leader.release();
                }
                releaseElsewhere(listing.id(), winner);
                boolean charged = core.economy().withdraw(winner, currency.id(), winningBid,
                        TxType.MARKET_SALE, "auction:won #" + listing.id()).ok();
                if (charged) {
                    // settleSale turns the listing to SOLD and records it. The items go to the
                    // winner's collection box, and the winner is told and woken.
                    settleSale(listing, winner, winnerName, winningBid, currency);
                    if (listing.bundle()) {
                        for (ItemStack part : listing.bundleItems()) {
                            claim(winner, part, "auction:won");
                        }
                    } else {
                        claim(winner, listing.fullStack(), "auction:won");
                    }
                    core.tell(winner, "market.won", "item", Items.name(listing.item()),
                            "amount", currency.format(winningBid, Locale.getDefault()));
                    wake(winner);
                    continue;
                }
                // Winner could not pay: the lot is treated as unsold.
            }

            // Listings reach this point when no one bid, or when the winner could not pay. The row
            // is marked EXPIRED, and the listing then either relists or its items go back to the
            // seller.
            listing.state(Listing.State.EXPIRED);
            listings.remove(listing.id());
            announce("-", listing.id());
            closeBids(listing.id());
            offers.closeListing(listing.id());
            Database db = core.database();
            db.update("UPDATE " + db.tListings + " SET state = 'EXPIRED' WHERE id = ?", listing.id());
            if (relist(listing)) {
                continue;
            }
            giveBack(listing, "auction:expired");
            core.tell(listing.seller(), "market.expired", "item", Items.name(listing.item()),
                    "amount", String.valueOf(listing.totalItems()));
            wake(listing.seller());
        }
    }

    /** Re-creates an expired listing if the seller opted in and still has relist budget. */
    private boolean relist(Listing listing) {
        // Relisting needs the listing's own opt-in and a limit above zero.
        if (!listing.autoRelist() || autoRelistLimit <= 0) {
            return false;
        }
        // The count is keyed by listing id and carried to each new id below. With a limit of 3,
        // the first relist starts from 0 and the seller is told 2 remain.
        int done = relistCount.getOrDefault(listing.id(), 0);
        if (done >= autoRelistLimit) {
            return false;
        }
        Currency currency = core.currencies().get(listing.currency());
        // The relist fee uses the same percentage as a new listing and is charged again each time.
        // If it cannot be paid, the caller gives the items back instead.
        BigDecimal fee = currency.round(listing.price().multiply(BigDecimal.valueOf(listingFeePercent))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        if (fee.signum() > 0) {
            TxResult paid = core.economy().withdraw(listing.seller(), currency.id(),
                    fee, TxType.MARKET_FEE, "auction:relist-fee");
            if (!paid.ok()) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        // A relisted listing always runs for the default duration.
        long expires = now + defaultDuration;
        StringBuilder bundled = new StringBuilder();
        for (ItemStack stack : listing.bundleItems()) {
            if (!bundled.isEmpty()) {
                bundled.append(';');
            }
            bundled.append(Items.encode(stack));
        }
        Database db = core.database();
        // The copy starts over with no bid and auto-relist on. It keeps the item, amount, kind,
        // prices and bundle parts.
        long id = db.insert("INSERT INTO " + db.tListings
                        + " (seller, seller_name, item, display, amount, kind, currency, price, bin_price, bid,"
                        + " bidder, bidder_name, bid_count, item_key, bundle_items, auto_relist, created_at,"
                        + " expires_at, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL, 0, ?, ?, 1, ?, ?, 'ACTIVE')",
                listing.seller(), listing.sellerName(), Items.encode(listing.item()),
                Items.name(listing.item()), listing.amount(), listing.kind().name(), listing.currency(),
                listing.price(), listing.binPrice(), listing.itemKey(),
                bundled.isEmpty() ? null : bundled.toString(), now, expires);
        // If the insert fails, the relist fee is refunded, and the caller gives the items back.
        if (id < 0L) {
            if (fee.signum() > 0) {
                core.economy().deposit(listing.seller(), currency.id(), fee,
                        TxType.DEPOSIT, "auction:relist-fee refund");
            }
            return false;
        }
        Listing fresh = new Listing(id, listing.seller(), listing.sellerName(), listing.item(),
                listing.amount(), listing.kind(), listing.currency(), listing.price(),
                listing.binPrice(), null, null, null, 0, listing.itemKey(), true,
                now, expires, Listing.State.ACTIVE);
        fresh.bundleItems().addAll(listing.bundleItems());
        listings.put(id, fresh);
        announce("+", id);
        relistCount.put(id, done + 1);
        notifyWatchers(fresh);
        Player seller = playerOf(listing.seller());
        if (seller != null) {
            core.messages().send(seller, "market.relisted",
                    "item", Items.name(listing.item()), "left", String.valueOf(autoRelistLimit - done - 1));
        }
        return true;
    }

    /** Warns leaders whose auction ends within about a minute. */
    private void warnEndingSoon() {
        // The 15-second window from 60 down to 45 seconds matches the timer period, so the leader
        // is usually warned about once per auction. The warning goes to the bidder shown on the
        // listing.
        for (Listing listing : listings.values()) {
            if (listing.kind() != Listing.Kind.AUCTION || !listing.active()) {
                continue;
            }
            long left = listing.millisLeft();
            if (left <= 60_000L && left >= 45_000L && listing.bidder() != null) {
                core.tell(listing.bidder(), "market.ending-soon", "item", Items.name(listing.item()),
                        "time", TimeUtil.compact(Duration.ofMillis(left)));
            }
        }
    }

    /** Nudges the player about stored claims (counts off-thread, hops back for the message). */
    public void notifyPending(Player player) {
        // The database count runs off the main thread. The message is then scheduled on the
        // player's own entity scheduler, and only when something is waiting.
        core.scheduler().async(() -> {
            int pending = claimCount(player.getUniqueId().toString());
            if (pending <= 0) {
                return;
            }
            core.scheduler().entity(player, () -> core.messages().send(player,
                    "market.pending-claims", "count", String.valueOf(pending)));
        });
    }

    // ----- watchlist -------------------------------------------------------------------------

    public List<WatchEntry> watchesOf(String owner) {
        // Returns the owner's stored list itself, or an empty immutable list when they have no
        // watches.
        return watches.getOrDefault(owner, List.of());
    }

    public Outcome addWatch(Player player, String keyword, Material material, BigDecimal maxPrice) {
        String owner = player.getUniqueId().toString();
        // The limit is checked against the cached list. The row is inserted before the entry joins
        // memory, so a failed insert leaves the cache unchanged.
        List<WatchEntry> existing = watches.computeIfAbsent(owner, key -> new ArrayList<>());
        if (existing.size() >= watchlistMax) {
            return Outcome.WATCH_LIMIT;
        }
        long now = System.currentTimeMillis();
        Database db = core.database();
        long id = db.insert("INSERT INTO " + db.tWatchlist
                        + " (owner, keyword, material, max_price, created_at) VALUES (?, ?, ?, ?, ?)",
                owner, keyword, material == null ? null : material.name(), maxPrice, now);
        if (id < 0L) {
            return Outcome.ERROR;
        }
        existing.add(new WatchEntry(id, owner, keyword, material, maxPrice, now));
        return Outcome.OK;
    }

    public void removeWatch(String owner, long id) {
        // Memory changes at once and the row is deleted off the main thread. The owner in the
        // WHERE clause means an id belonging to someone else deletes nothing.
        List<WatchEntry> existing = watches.get(owner);
        if (existing != null) {
            existing.removeIf(entry -> entry.id() == id);
        }
        Database db = core.database();
        core.scheduler().async(() -> db.update("DELETE FROM " + db.tWatchlist
                + " WHERE id = ? AND owner = ?", id, owner));
    }

    /** Tells watchers when a freshly listed item matches one of their saved searches. */
    private void notifyWatchers(Listing listing) {
        // The seller and offline watchers are skipped. A watcher gets at most one message per
        // listing, however many of their watches match.
        if (watches.isEmpty()) {
            return;
        }
        Currency currency = core.currencies().get(listing.currency());
        for (Map.Entry<String, List<WatchEntry>> entry : watches.entrySet()) {
            if (entry.getKey().equals(listing.seller())) {
                continue;
            }
            Player player = playerOf(entry.getKey());
            if (player == null) {
                continue;
            }
            for (WatchEntry watch : entry.getValue()) {
                if (!watch.matches(listing)) {
                    continue;
                }
                core.messages().send(player, "market.watch-hit",
                        "item", Items.name(listing.item()), "amount", String.valueOf(listing.totalItems()),
                        "price", currency.format(listing.currentPrice(),
                                core.messages().locale(player)),
                        "id", String.valueOf(listing.id()));
                break;
            }
        }
    }

    /** Whether any of the owner's watches match the listing. */
    public boolean watched(String owner, Listing listing) {
        // This uses the in-memory watches only, and an owner with none never matches.
        for (WatchEntry entry : watchesOf(owner)) {
            if (entry.matches(listing)) {
                return true;
            }
        }
        return false;
    }

    public int watchlistMax() {
        return watchlistMax;
    }

    // ----- price comparison --------------------------------------------------------------------

    /**
     * Suggests a price for an item, from what it has sold for recently and what the shop pays for it.
     *
     * @param item a template for the item
     */
    public PriceHint priceHint(ItemStack item) {
        String key = Items.key(item);
        // The window runs back saleHistoryDays whole days in milliseconds. With 14 days, that is
        // 1,209,600,000 ms before now.
        long since = System.currentTimeMillis() - saleHistoryDays * 86_400_000L;
        Database db = core.database();

        // Price per item, not per listing.
        List<BigDecimal> unitPrices = db.query("SELECT price, amount FROM " + db.tListings
                        + " WHERE item_key = ? AND state = 'SOLD' AND sold_at >= ?"
                        + " ORDER BY sold_at DESC LIMIT 40",
                rows -> {
                    BigDecimal price = rows.getBigDecimal(1);
                    int amount = Math.max(1, rows.getInt(2));
                    // A sale of 640 for 64 items counts as 10.0000 each. An amount of zero or less
                    // is treated as 1 to avoid dividing by zero.
                    return price.divide(BigDecimal.valueOf(amount), 4, RoundingMode.HALF_UP);
                }, key, since);

        BigDecimal shopPrice = null;
        // The shop price is used only when a shop exists and its buy price is positive.
        if (core.shop() != null) {
            BigDecimal buy = core.shop().buyPriceOf(item);
            if (buy != null && buy.signum() > 0) {
                shopPrice = buy;
            }
        }

        if (unitPrices.isEmpty()) {
            return new PriceHint(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, shopPrice);
        }
        List<BigDecimal> sorted = new ArrayList<>(unitPrices);
        sorted.sort(Comparator.naturalOrder());
        // The middle element of the sorted prices is used, the upper middle when the count is
        // even. [4, 6, 8, 10] gives 8, and five prices give the third.
        BigDecimal median = sorted.get(sorted.size() / 2);
        return new PriceHint(median, sorted.get(0), sorted.get(sorted.size() - 1),
                sorted.size(), shopPrice);
    }

    /** Per-item sale prices of an item, most recent last. */
    public List<BigDecimal> priceHistory(String itemKey) {
        Database db = core.database();
        // The 24 newest sales are fetched, with no age limit, and reversed below so the oldest
        // comes first.
        List<BigDecimal> prices = db.query("SELECT price, amount FROM " + db.tListings
                        + " WHERE item_key = ? AND state = 'SOLD' ORDER BY sold_at DESC LIMIT 24",
                rows -> {
                    BigDecimal price = rows.getBigDecimal(1);
                    int amount = Math.max(1, rows.getInt(2));
                    return price.divide(BigDecimal.valueOf(amount), 4, RoundingMode.HALF_UP);
                }, itemKey);
        Collections.reverse(prices);
        return prices;
    }

    // ----- personal trading record ---------------------------------------------------------------

    public Stats statsOf(String owner) {
        Database db = core.database();
        // earned and spent sum the stored final price, which is before tax. The best sale is
        // chosen by that same column.
        List<Object[]> soldRows = db.query("SELECT COUNT(*), COALESCE(SUM(price), 0) FROM " + db.tListings
                        + " WHERE seller = ? AND state = 'SOLD'",
                rows -> new Object[] {rows.getInt(1), rows.getBigDecimal(2)}, owner);
        List<Object[]> boughtRows = db.query("SELECT COUNT(*), COALESCE(SUM(price), 0) FROM " + db.tListings
                        + " WHERE buyer = ? AND state = 'SOLD'",
                rows -> new Object[] {rows.getInt(1), rows.getBigDecimal(2)}, owner);
        List<Object[]> best = db.query("SELECT price, display FROM " + db.tListings
                        + " WHERE seller = ? AND state = 'SOLD' ORDER BY price DESC LIMIT 1",
                rows -> new Object[] {rows.getBigDecimal(1), rows.getString(2)}, owner);

        int sold = soldRows.isEmpty() ? 0 : (int) soldRows.get(0)[0];
        BigDecimal earned = soldRows.isEmpty() ? BigDecimal.ZERO : (BigDecimal) soldRows.get(0)[1];
        int bought = boughtRows.isEmpty() ? 0 : (int) boughtRows.get(0)[0];
        BigDecimal spent = boughtRows.isEmpty() ? BigDecimal.ZERO : (BigDecimal) boughtRows.get(0)[1];
        BigDecimal bestSale = best.isEmpty() ? BigDecimal.ZERO : (BigDecimal) best.get(0)[0];
        String bestItem = best.isEmpty() ? "-" : String.valueOf(best.get(0)[1]);
        // The active count comes from listings in memory, while the other figures come from the
        // table.
        return new Stats(countOf(owner), sold, earned, bought, spent, bestSale, bestItem);
    }

    // ----- bid history -----------------------------------------------------------------------------

    public List<Bid> bids(long listingId) {
        Database db = core.database();
        // Returns the 20 newest bid rows of the listing in any state, newest first.
        return db.query("SELECT id, listing_id, bidder, bidder_name, amount, max_amount, ts, state"
                        + " FROM " + db.tBids + " WHERE listing_id = ? ORDER BY ts DESC LIMIT 20",
                rows -> new Bid(rows.getLong(1), rows.getLong(2), rows.getString(3),
                        rows.getString(4), rows.getBigDecimal(5), rows.getBigDecimal(6),
                        rows.getLong(7), rows.getString(8)), listingId);
    }

    private void persistBid(Listing listing, String bidder, String name, BigDecimal amount, BigDecimal max) {
        Database db = core.database();
        // The bidder's earlier active rows are marked OUTBID before the new one is inserted, so
        // each bidder has at most one ACTIVE row per listing.
        db.update("UPDATE " + db.tBids + " SET state = 'OUTBID'"
                + " WHERE listing_id = ? AND bidder = ? AND state = 'ACTIVE'", listing.id(), bidder);
        db.update("INSERT INTO " + db.tBids + " (listing_id, bidder, bidder_name, amount, max_amount, ts, state)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'ACTIVE')",
                listing.id(), bidder, name, amount, max, System.currentTimeMillis());
    }

    private void markLosing(long listingId, String bidder) {
        Database db = core.database();
        // Every row of that bidder on the listing is marked OUTBID, whatever its state, including
        // one just written by persistBid.
        db.update("UPDATE " + db.tBids + " SET state = 'OUTBID' WHERE listing_id = ? AND bidder = ?",
                listingId, bidder);
    }

    private void closeBids(long listingId) {
        Database db = core.database();
        // Closes every bid row of the listing, in any state.
        db.update("UPDATE " + db.tBids + " SET state = 'CLOSED' WHERE listing_id = ?", listingId);
    }

    /** Persists the visible state of a listing and tells the other nodes about it. */
    private void save(Listing listing) {
        Database db = core.database();
        // Writes the fields a bid or a toggle can change, then announces the change with the "="
        // operation.
        db.update("UPDATE " + db.tListings + " SET bid = ?, bidder = ?, bidder_name = ?,"
                        + " bid_count = ?, auto_relist = ?, bin_price = ? WHERE id = ?",
                listing.bid(), listing.bidder(), listing.bidderName(), listing.bidCount(),
                listing.autoRelist() ? 1 : 0, listing.binPrice(), listing.id());
        announce("=", listing.id());
    }

    private void announce(String operation, long id) {
        // Operations are "+" for a new listing, "-" for a listing that is gone and "=" for a
        // changed one. Nothing is published when the bus is off.
        SyncBus bus = core.sync();
        if (bus != null && bus.enabled()) {
            bus.publish(SyncWiring.LISTING, SyncBus.join(operation, id));
            return;
        }
    }

    // ----- cross-node coordination ---------------------------------------------------------------

    /** Another server changed (or removed) a listing: refresh local state from the database. */
    public void applyRemoteListing(String payload) {
        // The payload is the operation followed by the listing id. Anything shorter is ignored.
        String[] parts = SyncBus.split(payload);
        if (parts.length < 2) {
            return;
        }
        long id = Long.parseLong(parts[1]);
        // A removed listing is dropped and any local hold on it is freed.
        if (parts[0].equals("-")) {
            listings.remove(id);
            Leader leader = leaders.remove(id);
            if (leader != null) {
                leader.release();
            }
            return;
        }
        // Any other operation rereads the row. If it is no longer ACTIVE or cannot be read, the
        // local copy is dropped.
        Listing fresh = readListing(id);
        if (fresh == null) {
            listings.remove(id);
            return;
        }
        Listing known = listings.get(id);
        // A listing new to this server is added and shown to watchers here, so players on every
        // server hear about it.
        if (known == null) {
            listings.put(id, fresh);
            notifyWatchers(fresh);
            return;
        }
        // Keep the local object; take the other node's state.
        known.bid(fresh.bid(), fresh.bidder(), fresh.bidderName());
        known.binPrice(fresh.binPrice());
        known.autoRelist(fresh.autoRelist());
        known.expiresAt(fresh.expiresAt());
    }

    /** Another server won a bid for this listing: release the local hold if it was ours. */
    public void releaseRemoteBid(long listingId, String bidder) {
        Leader leader = leaders.get(listingId);
        // A hold is freed only if this server's leader is the named bidder. A newer local leader
        // is left alone.
        if (leader == null || !leader.bidder.equals(bidder)) {
            return;
        }
        leaders.remove(listingId);
        leader.release();
    }

    /**
     * Takes the right to a completed sale: the first node to execute this wins, the rest do nothing. The
     * claim carries a timestamp so it can be taken over if the winning node dies halfway through.
     */
    private boolean claimSale(Listing listing, String buyer) {
        SyncBus bus = core.sync();
        if (bus == null || !bus.enabled()) {
            return true;
        }
        long now = System.currentTimeMillis();
        Database db = core.database();
        // The claim succeeds on an unclaimed row or on a claim more than 30 seconds old. A claim
        // made at time t blocks other servers until t + 30 s, after which another server may take
        // over.
        return db.update("UPDATE " + db.tListings + " SET buyer = ?, sold_at = ?"
                        + " WHERE id = ? AND state = 'ACTIVE' AND (buyer IS NULL OR sold_at IS NULL OR sold_at < ?)",
                buyer, now, listing.id(), now - 30_000L) > 0;
    }

    private void unclaimSale(Listing listing) {
        SyncBus bus = core.sync();
        if (bus == null || !bus.enabled()) {
            return;
        }
        Database db = core.database();
        // Clears the claim so another buyer can try. Off the network no claim was written.
        db.update("UPDATE " + db.tListings + " SET buyer = NULL, sold_at = NULL"
                + " WHERE id = ? AND state = 'ACTIVE'", listing.id());
    }

    /** Asks the other nodes to release a bidder's hold on the listing. */
    private void releaseElsewhere(long listingId, String bidder) {
        SyncBus bus = core.sync();
        if (bus == null || !bus.enabled()) {
            return;
        }
        // The payload carries the listing id and bidder, the same pair releaseRemoteBid takes.
        bus.publish(SyncWiring.BID_OFF, SyncBus.join(listingId, bidder));
    }

    /** Loads one fresh listing (with bundle parts) from the database; null if it has gone. */
    private Listing readListing(long id) {
        Database db = core.database();
        // Only ACTIVE rows are read. A row whose item cannot be decoded maps to null, as it does
        // in load.
        List<Listing> rows = db.query("SELECT id, seller, seller_name, item, amount, kind, currency, price,"
                        + " bin_price, bid, bidder, bidder_name, bid_count, item_key, bundle_items,"
                        + " auto_relist, created_at, expires_at, state"
                        + " FROM " + db.tListings + " WHERE id = ? AND state = 'ACTIVE'",
                result -> {
                    ItemStack item = Items.decode(result.getString(4));
                    if (item == null) {
                        return null;
                    }
                    Listing listing = new Listing(result.getLong(1), result.getString(2),
                            result.getString(3), item, result.getInt(5),
                            Listing.Kind.valueOf(result.getString(6)), result.getString(7),
                            result.getBigDecimal(8), result.getBigDecimal(9), result.getBigDecimal(10),
                            result.getString(11), result.getString(12), result.getInt(13),
                            result.getString(14), result.getInt(16) == 1,
                            result.getLong(17), result.getLong(18),
                            Listing.State.valueOf(result.getString(19)));
                    String bundled = result.getString(15);
                    if (bundled != null && !bundled.isBlank()) {
                        for (String encoded : bundled.split(";")) {
                            ItemStack part = Items.decode(encoded);
                            if (part != null) {
                                listing.bundleItems().add(part);
                            }
                        }
                    }
                    return listing;
                }, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Once someone has bid, the Buy Now price is removed. */
    private void dropBuyNow(Listing listing) {
        // Only the in-memory listing changes here. The caller's save writes the cleared Buy Now
        // price and announces it.
        if (listing.binPrice() != null && listing.binPrice().signum() > 0) {
            listing.binPrice(null);
            Player seller = playerOf(listing.seller());
            if (seller != null) {
                core.messages().send(seller, "market.buynow-dropped", "item", Items.name(listing.item()));
            }
        }
    }

    public void toggleAutoRelist(Listing listing) {
        // Flips the flag and persists it straight away. expireDue reads it through relist when the
        // listing ends.
        listing.autoRelist(!listing.autoRelist());
        save(listing);
    }

    private Player playerOf(String owner) {
        // Ids that do not parse as a UUID give null, the same as a player who is not online here.
        UUID uuid = Ids.parse(owner);
        return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    // ----- queries (browser) ------------------------------------------------------------------

    /** Sort orders offered by the browser. */
    public enum Sort {
        NEWEST, CHEAPEST, EXPENSIVE, ENDING, UNIT_PRICE
    }

    /**
     * Browser query: category, free-text search, sort. Search matches item name and seller name.
     *
     * @param viewer the player browsing — only needed for the watched category
     */
    public List<Listing> browse(MarketCategory category, String query, Sort sort, String viewer) {
        // A null query is treated as no search. The search text is lower-cased once and matched
        // against each listing's lower-cased item and seller names.
        String search = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<Listing> out = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (!listing.active()) {
                continue;
            }
            // The ENDING category shows listings with at most one hour (3,600,000 ms) left.
            if (category == MarketCategory.ENDING && listing.millisLeft() > 3_600_000L) {
                continue;
            }
            if (category == MarketCategory.WATCHED && (viewer == null || !watched(viewer, listing))) {
                continue;
            }
            // ALL, ENDING and WATCHED filter by the rules above. Every other category filters by
            // its own match on the item.
            if (category != MarketCategory.ALL && category != MarketCategory.ENDING
                    && category != MarketCategory.WATCHED && !category.matches(listing.item())) {
                continue;
            }
            if (!search.isEmpty()) {
                String name = Items.name(listing.item()).toLowerCase(Locale.ROOT);
                String seller = listing.sellerName() == null ? "" : listing.sellerName().toLowerCase(Locale.ROOT);
                if (!name.contains(search) && !seller.contains(search)) {
                    continue;
                }
            }
            out.add(listing);
        }
        // Every Sort value has a case, so the switch needs no default.
        Comparator<Listing> comparator = switch (sort) {
            case CHEAPEST -> Comparator.comparing(Listing::currentPrice);
            case EXPENSIVE -> Comparator.comparing(Listing::currentPrice).reversed();
            case ENDING -> Comparator.comparingLong(Listing::expiresAt);
            case UNIT_PRICE -> Comparator.comparing(Listing::unitPrice);
            case NEWEST -> Comparator.comparingLong(Listing::createdAt).reversed();
        };
        out.sort(comparator);
        return out;
    }

    public List<Listing> active() {
        return browse(MarketCategory.ALL, "", Sort.NEWEST, null);
    }

    public List<Listing> search(String query) {
        return browse(MarketCategory.ALL, query, Sort.NEWEST, null);
    }

    public List<Listing> of(String owner) {
        // Collects the owner's listings from memory, ending soonest first.
        List<Listing> out = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(owner)) {
                out.add(listing);
            }
        }
        out.sort(Comparator.comparingLong(Listing::expiresAt));
        return out;
    }

    /** Active listings the player currently leads a bid on. */
    public List<Listing> bidsOf(String owner) {
        List<Listing> out = new ArrayList<>();
        // Only leaders on this server are included, so a lead held on another server does not
        // appear here.
        for (Map.Entry<Long, Leader> entry : leaders.entrySet()) {
            if (!entry.getValue().bidder.equals(owner)) {
                continue;
            }
            Listing listing = listings.get(entry.getKey());
            if (listing != null) {
                out.add(listing);
            }
        }
        out.sort(Comparator.comparingLong(Listing::expiresAt));
        return out;
    }

    /**
     * Counts from memory. register compares this with slotsOf.
     */
    public int countOf(String owner) {
        int count = 0;
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    public Listing byId(long id) {
        return listings.get(id);
    }

    public int activeCount() {
        return listings.size();
    }

    public String timeLeft(Listing listing) {
        return TimeUtil.compact(Duration.ofMillis(listing.millisLeft()));
    }

    public boolean leading(Listing listing, String owner) {
        // This looks only at the local leader, so it is false when the lead is stored on another
        // server.
        Leader leader = leaders.get(listing.id());
        return leader != null && leader.bidder.equals(owner);
    }

    public BigDecimal myMaximum(Listing listing, String owner) {
        Leader leader = leaders.get(listing.id());
        // Gives zero unless the owner is this server's leader for the listing.
        return leader == null || !leader.bidder.equals(owner) ? BigDecimal.ZERO : leader.max;
    }

    public long defaultDuration() {
        return defaultDuration;
    }

    public long maxDuration() {
        return maxDuration;
    }

    /** Ends a listing immediately and lets {@link #expireDue()} settle it. */
    public void endNow(Listing listing) {
        // The end time is set to now and stored, then expireDue runs at once, without the primary
        // check the timer makes.
        listing.expiresAt(System.currentTimeMillis());
        Database db = core.database();
        db.update("UPDATE " + db.tListings + " SET expires_at = ? WHERE id = ?",
                listing.expiresAt(), listing.id());
        expireDue();
    }

    public double saleTaxPercent() {
        return saleTaxPercent;
    }

    public double listingFeePercent() {
        return listingFeePercent;
    }

    public BigDecimal minPrice() {
        return minPrice;
    }

    public BigDecimal buyConfirmAbove() {
        return buyConfirmAbove;
    }

    public boolean bundlesEnabled() {
        return bundlesEnabled;
    }

    public long antiSnipeWindow() {
        return antiSnipeWindow;
    }
}
