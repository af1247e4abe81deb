/*
 * Runs player shop trades. It turns engine unit prices into totals with permission discounts,
 * bonuses and a margin cap, then checks limits, items, space and funds and fires a cancellable
 * trade event before moving items and money. A buy reserves money with a hold, delivers the items,
 * then commits the hold. A sell removes the items first, then deposits, and gives the items back
 * if the deposit fails. Daily counters are cached per owner, entry and day, marked dirty on each
 * trade, and written out by the timer task and at shutdown.
 */
package net.lorletix.economy.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.ShopTradeEvent;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.Hold;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The trade engine: resolving prices, executing buys and sells, enforcing limits and permissions. */
public final class ShopService {

    private final EconomyCore core;
    private final ShopCatalog catalog;
    private final PriceEngine prices;

    /**
     * Cache key for daily counters; day is the whole number of days since the epoch from today(),
     * so counters roll over at UTC midnight.
     */
    private record LimitKey(String owner, String entry, int day) {
    }

    /**
     * Values are mutated in place by countTrade, so the array in the map is the live counter for
     * that owner, entry and day.
     */
    private final Map<LimitKey, int[]> limits = new ConcurrentHashMap<>(); // {bought, sold}
    /**
     * Keys changed since the last flush; flushLimits writes only these rows.
     */
    private final Set<LimitKey> dirtyLimits = ConcurrentHashMap.newKeySet();
    /**
     * Time of the previous timer run; the gap since it scales price recovery.
     */
    private long lastRecovery = System.currentTimeMillis();

    public ShopService(EconomyCore core) {
        this.core = core;
        this.catalog = new ShopCatalog(core.logger());
        this.prices = new PriceEngine(core);
    }

    public void load() {
        ConfigFile file = core.configs().get("shop.yml");
        catalog.load(file, core.currencies().defaultId());
        prices.configure(file, catalog.minMarginPercent());
        prices.load();
        core.logger().info("Shop: " + catalog.size() + " items in " + catalog.categories().size()
                + " categories" + (prices.enabled() ? ", dynamic pricing on." : "."));
    }

    public void startTasks() {
        // Runs at most once a minute, even when the configured history interval is shorter.
        long interval = Math.max(60_000L, prices.historyIntervalMillis());
        core.scheduler().asyncTimer(() -> {
            try {
                long now = System.currentTimeMillis();
                // Elapsed hours as a fraction, e.g. 90 000 ms gives 0.025, so recovery follows
                // real elapsed time rather than the nominal interval.
                double hours = (now - lastRecovery) / 3_600_000D;
                lastRecovery = now;
                prices.recover(hours);
                prices.snapshot(catalog);
                prices.save();
                flushLimits();
            } catch (Exception e) {
                // The error is reported with a label instead of escaping the task, so a failed
                // step skips the rest of that run.
                core.errors().report(e, "shop price tick");
            }
        }, interval, interval);
    }

    public void shutdown() {
        // Also writes counters marked dirty since the last timer run, which otherwise exist only
        // in memory.
        prices.save();
        flushLimits();
    }

    public ShopCatalog catalog() {
        return catalog;
    }

    public PriceEngine prices() {
        return prices;
    }

    public int entryCount() {
        return catalog.size();
    }

    // ------------------------------------------------------------------ pricing

    public BigDecimal buyPriceOf(ItemStack item) {
        // Returns null when no catalog entry matches the item; callers must treat null as not
        // traded here.
        ShopEntry entry = catalog.match(item);
        return entry == null ? null : prices.buyPrice(entry);
    }

    public BigDecimal sellPriceOf(ItemStack item) {
        ShopEntry entry = catalog.match(item);
        return entry == null ? null : prices.sellPrice(entry);
    }

    public BigDecimal buyPriceOfEntry(String id) {
        // Same as the item lookups, but by entry id; an unknown id gives null.
        ShopEntry entry = catalog.entry(id);
        return entry == null ? null : prices.buyPrice(entry);
    }

    public BigDecimal sellPriceOfEntry(String id) {
        ShopEntry entry = catalog.entry(id);
        return entry == null ? null : prices.sellPrice(entry);
    }

    /** Buy total for the amount after the player's {@code shadoweconomy.discount.<pct>} permission. */
    public BigDecimal buyPriceFor(Player player, ShopEntry entry, int amount) {
        // The amount goes to the engine as well as into the multiplication, and the discount
        // applies to the whole total before currency rounding.
        BigDecimal total = prices.buyPrice(entry, amount).multiply(BigDecimal.valueOf(amount));
        return currency(entry).round(discounted(player, total));
    }

    /** Sell total for the amount after {@code shadoweconomy.bonus.<pct>}, capped below the buy-back price by the minimum margin. */
    public BigDecimal sellPriceFor(Player player, ShopEntry entry, int amount) {
        BigDecimal unit = prices.sellPrice(entry, amount);
        BigDecimal total = unit.multiply(BigDecimal.valueOf(amount));
        double bonus = percentPermission(player, "shadoweconomy.bonus.");
        if (bonus > 0) {
            // The bonus is capped at 200%, so the total at most triples; e.g. bonus.25 turns 80.00
            // into 100.00.
            total = total.multiply(BigDecimal.valueOf(1 + Math.min(200, bonus) / 100));
        }
        if (entry.buyable()) {
            // Buy-back uses the same discount this player would get when buying, so a discounted
            // buyer cannot resell above what they would pay.
            BigDecimal buyBack = discounted(player, prices.buyPriceAtSale(entry, amount)
                    .multiply(BigDecimal.valueOf(amount)));
            // Cap is buy-back times (1 - margin/100); e.g. buy-back 100 with a 10% margin gives
            // 90, so a bonus-raised total of 95 is cut to 90. Entries that cannot be bought are
            // not capped.
            BigDecimal cap = buyBack.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(prices.minMarginPercent()).movePointLeft(2)));
            if (total.compareTo(cap) > 0) {
                total = cap;
            }
        }
        return currency(entry).round(total);
    }

    private BigDecimal discounted(Player player, BigDecimal total) {
        double discount = percentPermission(player, "shadoweconomy.discount.");
        if (discount <= 0) {
            return total;
        }
        // The discount is capped at 90%; e.g. discount.25 turns 200 into 150, and discount.95
        // still charges 10%.
        return total.multiply(BigDecimal.valueOf(1 - Math.min(90, discount) / 100));
    }

    /**
     * Returns the largest numeric suffix among granted nodes starting with prefix, e.g.
     * discount.10 and discount.25 give 25. Negated nodes and non-numeric suffixes are skipped; no
     * match gives 0.
     */
    private double percentPermission(Player player, String prefix) {
        if (player == null) {
            // A null player gets no discount or bonus, so prices can be asked without one.
            return 0;
        }
        double best = 0;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String node = info.getPermission();
            if (!node.startsWith(prefix)) {
                continue;
            }
            try {
                best = Math.max(best, Double.parseDouble(node.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
                // Not a percentage node.
            }
        }
        return best;
    }

    public Currency currency(ShopEntry entry) {
        return core.currencies().get(entry.currency());
    }

    // ------------------------------------------------------------------ trades

    public TradeResult buy(Player player, ShopEntry entry, int amount) {
        if (entry == null || amount <= 0) {
            return TradeResult.fail(TradeResult.Status.ERROR);
        }
        if (!entry.buyable()) {
            return TradeResult.fail(TradeResult.Status.NOT_BUYABLE);
        }
        if (entry.permission() != null && !player.hasPermission(entry.permission())) {
            return TradeResult.fail(TradeResult.Status.NO_PERMISSION);
        }
        if (catalog.blacklisted(entry.material())) {
            return TradeResult.fail(TradeResult.Status.NOT_BUYABLE);
        }
        // allowance returns at most the amount asked; a buy is all or nothing, so any shortfall is
        // refused and the result carries how many are still allowed.
        int allowed = allowance(player, entry, true, amount);
        if (allowed <= 0) {
            return TradeResult.limited(0);
        }
        if (allowed < amount) {
            return TradeResult.limited(allowed);
        }
        ItemStack sample = entry.template();
        // Space is checked before any money is held so a full inventory never reaches payment.
        if (Items.space(player.getInventory(), sample) < amount) {
            return TradeResult.fail(TradeResult.Status.NO_SPACE);
        }
        // Priced before the event so listeners see the total and may replace it.
        BigDecimal total = buyPriceFor(player, entry, amount);
        Currency currency = currency(entry);
        ShopTradeEvent event = new ShopTradeEvent(player, ShopTradeEvent.Action.BUY, entry.id(), sample, amount, total, currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeResult.fail(TradeResult.Status.CANCELLED);
        }
        // A listener's price is rounded and clamped so it can never be negative.
        total = currency.round(event.price()).max(BigDecimal.ZERO);

        // The hold reserves the money without charging it; on failure, missing says how much the
        // player lacks.
        Hold hold = core.economy().hold(player.getUniqueId().toString(), currency.id(), total);
        if (!hold.ok()) {
            return TradeResult.notEnoughMoney(hold.missing());
        }
        try {
            Items.give(player, sample, amount);
        } catch (Exception e) {
            // Delivery failed, so the reserved money is released and the player is not charged.
            hold.release();
            core.errors().report(e, "shop buy delivery");
            return TradeResult.fail(TradeResult.Status.ERROR);
        }
        // Committing turns the hold into a SHOP_BUY transaction whose reason names the entry and
        // amount.
        TxResult charge = hold.commit(TxType.SHOP_BUY, "shop:buy " + entry.id() + " x" + amount);
        if (!charge.ok()) {
            // The items were delivered but the charge failed: report it.
            core.errors().report(new IllegalStateException("hold commit failed: " + charge.status()), "shop buy charge");
            return TradeResult.fail(TradeResult.Status.ERROR);
        }
        // Prices and counters move only after the charge succeeds.
        prices.onBuy(entry, amount);
        countTrade(player.getUniqueId().toString(), entry, true, amount);
        return TradeResult.ok(amount, total);
    }

    public TradeResult sell(Player player, ShopEntry entry, int amount) {
        if (entry == null || amount <= 0) {
            return TradeResult.fail(TradeResult.Status.ERROR);
        }
        // Selling blocked for this player is reported as CREATIVE.
        if (core.sellingBlocked(player)) {
            return TradeResult.fail(TradeResult.Status.CREATIVE);
        }
        if (!entry.sellable()) {
            return TradeResult.fail(TradeResult.Status.NOT_SELLABLE);
        }
        if (entry.permission() != null && !player.hasPermission(entry.permission())) {
            return TradeResult.fail(TradeResult.Status.NO_PERMISSION);
        }
        ItemStack sample = entry.template();
        int owned = Items.count(player.getInventory(), sample);
        if (owned <= 0) {
            return TradeResult.fail(TradeResult.Status.NOT_ENOUGH_ITEMS);
        }
        // A sell is trimmed rather than refused, e.g. asking 64 with 40 owned and 10 left under
        // the limit sells 10.
        int selling = Math.min(owned, amount);
        int allowed = allowance(player, entry, false, selling);
        if (allowed <= 0) {
            return TradeResult.limited(0);
        }
        selling = Math.min(selling, allowed);

        // Price first, so a cancelled event never takes the items.
        BigDecimal total = sellPriceFor(player, entry, selling);
        Currency currency = currency(entry);
        ShopTradeEvent event = new ShopTradeEvent(player, ShopTradeEvent.Action.SELL, entry.id(), sample, selling, total, currency.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TradeResult.fail(TradeResult.Status.CANCELLED);
        }
        total = currency.round(event.price()).max(BigDecimal.ZERO);

        // Removal may take fewer items than asked, so the count actually removed drives the
        // payout.
        int removed = Items.remove(player.getInventory(), sample, selling);
        if (removed <= 0) {
            return TradeResult.fail(TradeResult.Status.NOT_ENOUGH_ITEMS);
        }
        if (removed < selling) {
            // Partial removal: keep the payout proportional to what was removed.
            total = currency.round(total.multiply(BigDecimal.valueOf(removed))
                    .divide(BigDecimal.valueOf(selling), 6, RoundingMode.HALF_UP));
            selling = removed;
        }
        TxResult paid = core.economy().deposit(player.getUniqueId().toString(), currency.id(), total,
                TxType.SHOP_SELL, "shop:sell " + entry.id() + " x" + selling);
        if (!paid.ok()) {
            // The deposit failed, so the removed items go back to the player.
            Items.give(player, sample, selling); // refund the items
            return TradeResult.fail(TradeResult.Status.ERROR);
        }
        // Prices and counters move only after the payout succeeds.
        prices.onSell(entry, selling);
        countTrade(player.getUniqueId().toString(), entry, false, selling);
        return TradeResult.ok(selling, total);
    }

    /** One sold line of a bulk sale or an inventory preview. */
    public record SoldLine(ShopEntry entry, int amount, BigDecimal total) {
    }

    /**
     * Sells everything the player carries that matches a sellable shop entry: one trade per entry.
     * Entries in {@code excluded} are skipped.
     */
    public List<SoldLine> sellEverything(Player player, Set<String> excluded) {
        // seen sells each entry once even when its items span several stacks, since sell() counts
        // across the whole inventory.
        List<SoldLine> sold = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null) {
                continue;
            }
            ShopEntry entry = catalog.match(item);
            if (entry == null || !entry.sellable() || (excluded != null && excluded.contains(entry.id())) || !seen.add(entry.id())) {
                continue;
            }
            int owned = Items.count(player.getInventory(), entry.template());
            if (owned <= 0) {
                continue;
            }
            // Each sale goes through every check and event of sell(); refused or cancelled entries
            // are left out of the result.
            TradeResult result = sell(player, entry, owned);
            if (result.ok()) {
                sold.add(new SoldLine(entry, result.amount(), result.total()));
            }
        }
        return sold;
    }

    /** Lists the sellable entries in the player's inventory with their sell totals; nothing is traded. */
    public List<SoldLine> previewInventory(Player player) {
        // Uses the owned count without the daily limit trim or the event, so a preview can show
        // more than sell() would actually take.
        List<SoldLine> lines = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null) {
                continue;
            }
            ShopEntry entry = catalog.match(item);
            if (entry == null || !entry.sellable() || !seen.add(entry.id())) {
                continue;
            }
            int owned = Items.count(player.getInventory(), entry.template());
            if (owned > 0) {
                lines.add(new SoldLine(entry, owned, sellPriceFor(player, entry, owned)));
            }
        }
        return lines;
    }

    /** Sells an arbitrary item stack. Returns the earned total, or zero if nothing was paid. */
    public BigDecimal sellExternally(UUID player, ItemStack item, String reason) {
        // Pays the plain engine price for the stack, at least one item, with no bonus, margin cap,
        // permission, limit or event. No items are removed and daily counters are not updated.
        ShopEntry entry = catalog.match(item);
        if (entry == null || !entry.sellable()) {
            return BigDecimal.ZERO;
        }
        int amount = Math.max(1, item.getAmount());
        Currency currency = currency(entry);
        BigDecimal total = currency.round(prices.sellPrice(entry, amount).multiply(BigDecimal.valueOf(amount)));
        // A total that rounds to zero pays nothing and leaves prices untouched.
        if (total.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        TxResult paid = core.economy().deposit(player.toString(), currency.id(), total, TxType.SHOP_SELL,
                reason + ":" + entry.id() + " x" + amount);
        if (!paid.ok()) {
            return BigDecimal.ZERO;
        }
        prices.onSell(entry, amount);
        return total;
    }

    // ------------------------------------------------------------------ limits

    private static int today() {
        // Whole days since the epoch in UTC, used as the day part of every limit key.
        return (int) (System.currentTimeMillis() / 86_400_000L);
    }

    /** Amount that may still be traded today, capped to what was asked. */
    public int allowance(Player player, ShopEntry entry, boolean buying, int wanted) {
        // A limit of zero or less means unlimited, and the bypass permission skips limits too.
        int limit = buying ? entry.limitBuy() : entry.limitSell();
        if (limit <= 0 || player.hasPermission("shadoweconomy.bypass.limits")) {
            return wanted;
        }
        int[] counters = counters(player.getUniqueId().toString(), entry.id());
        int used = buying ? counters[0] : counters[1];
        // E.g. limit 64, used 50, wanted 20 gives 14; usage at or above the limit gives 0.
        return Math.max(0, Math.min(wanted, limit - used));
    }

    /**
     * Reading usage loads and caches the row on a cache miss.
     */
    public int usedToday(String owner, ShopEntry entry, boolean buying) {
        int[] counters = counters(owner, entry.id());
        return buying ? counters[0] : counters[1];
    }

    /** Loads a player's counters for today into the cache. */
    public void preload(String owner) {
        // putIfAbsent keeps counters already cached, which may hold trades not yet written.
        int day = today();
        Database db = core.database();
        db.query("SELECT entry_id, bought, sold FROM " + db.tShopLimits + " WHERE owner = ? AND day_no = ?",
                rows -> {
                    limits.putIfAbsent(new LimitKey(owner, rows.getString(1), day),
                            new int[]{rows.getInt(2), rows.getInt(3)});
                    return null;
                }, owner, day);
    }

    /**
     * computeIfAbsent loads today's row once and caches it; without a row both counters start at
     * 0.
     */
    private int[] counters(String owner, String entryId) {
        LimitKey key = new LimitKey(owner, entryId, today());
        return limits.computeIfAbsent(key, k -> {
            Database db = core.database();
            List<int[]> rows = db.query("SELECT bought, sold FROM " + db.tShopLimits
                    + " WHERE owner = ? AND entry_id = ? AND day_no = ?",
                    result -> new int[]{result.getInt(1), result.getInt(2)}, k.owner(), k.entry(), k.day());
            return rows.isEmpty() ? new int[]{0, 0} : rows.get(0);
        });
    }

    private void countTrade(String owner, ShopEntry entry, boolean buying, int amount) {
        // Entries with neither limit are not counted, so usage is recorded only while a limit is
        // set.
        if (entry.limitBuy() <= 0 && entry.limitSell() <= 0) {
            return; // not tracked when no limit applies
        }
        LimitKey key = new LimitKey(owner, entry.id(), today());
        int[] counters = counters(owner, entry.id());
        if (buying) {
            counters[0] += amount;
        } else {
            counters[1] += amount;
        }
        // Marked for the next flush; the counter array was already updated in the cache.
        dirtyLimits.add(key);
    }

    private void flushLimits() {
        if (dirtyLimits.isEmpty()) {
            return;
        }
        Database db = core.database();
        // Copies the dirty set and clears it before writing, so trades during the writes are
        // marked again for the next flush.
        List<LimitKey> batch = new ArrayList<>(dirtyLimits);
        dirtyLimits.clear();
        for (LimitKey key : batch) {
            int[] counters = limits.get(key);
            if (counters == null) {
                continue;
            }
            // Upsert of absolute counts, so writing the same key twice leaves the same row.
            if (db.update("INSERT INTO " + db.tShopLimits + " (owner, entry_id, day_no, bought, sold) "
                            + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE bought = VALUES(bought), sold = VALUES(sold)",
                    key.owner(), key.entry(), key.day(), counters[0], counters[1]) < 0) {
                // A failed write stays queued so the next flush writes it again.
                dirtyLimits.add(key);
            }
        }
        int today = today();
        // Evicts cached counters from earlier days after their last write.
        limits.keySet().removeIf(k -> k.day() < today);
    }

    // ------------------------------------------------------------------ admin

    /**
     * Writes the prices of one entry into shop.yml and reloads the shop.
     * Pass {@code null} to keep that side's current value.
     */
    public boolean writePrice(ShopEntry entry, BigDecimal buy, BigDecimal sell) {
        ConfigFile file = core.configs().get("shop.yml");
        // Without a loaded shop.yml nothing is written.
        if (file == null) {
            return false;
        }
        String path = "categories." + entry.category() + ".items";
        // Reads the entry's category list as raw maps and copies each with string keys, keeping
        // key order.
        List<Map<?, ?>> items = file.raw().getMapList(path);
        List<Map<String, Object>> rewritten = new ArrayList<>();
        boolean found = false;
        for (Map<?, ?> raw : items) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> element : raw.entrySet()) {
                copy.put(String.valueOf(element.getKey()), element.getValue());
            }
            // The file's id is lowercased before comparing it with entry.id().
            String id = String.valueOf(copy.getOrDefault("id", "")).toLowerCase(Locale.ROOT);
            if (id.equals(entry.id())) {
                found = true;
                if (buy != null) {
                    // Prices are stored as doubles in the file.
                    copy.put("buy", buy.doubleValue());
                }
                if (sell != null) {
                    copy.put("sell", sell.doubleValue());
                }
            }
            rewritten.add(copy);
        }
        if (!found) {
            // An entry not found in its category leaves the file untouched.
            return false;
        }
        file.set(path, rewritten);
        file.save();
        // Reloading rebuilds the catalog and pricing from the saved file.
        load();
        return true;
    }
}
