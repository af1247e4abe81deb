/*
 * Manages two kinds of money-backed trades on top of the market: price offers on existing listings
 * and standing buy requests for items. Each open offer or request keeps a Hold on the buyer's
 * funds in offerHolds or wantHolds, keyed by its database row id. Every path that ends one removes
 * that hold through release, which also publishes the id over SyncBus so other nodes drop theirs
 * through releaseRemote. Races between competing actions are settled in the database by
 * conditional UPDATEs that only match while the row is still OPEN. load has to run before use so
 * the hold maps match the stored open rows, and reload reads the limits from market.yml.
 */
package net.lorletix.economy.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.Hold;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Offers: negotiate a price below the asking. Options: Buy now or Offer
 * instead.
 *
 * Life of one offer:
 *
 * place: buyer's money is held, the offer is stored and the seller is told.
 *
 * accept: the listing is sold at the offered price and every competing offer
 * is closed. If the buyer can't pay in between, the listing is reopened.
 *
 * Anything else (refusal, withdrawal, listing sold otherwise, expiry): the
 * held funds are released.
 *
 */
public final class OfferBook {

    /**
     * Reasons an action can end with. Only OK means it took effect; for several other outcomes the
     * Result amount carries context, such as the minimum price for TOO_LOW, the cap for TOO_MANY
     * or the shortfall for NOT_ENOUGH_MONEY.
     */
    public enum Outcome { OK, DISABLED, NOT_FOUND, NOT_YOURS, OWN_LISTING, TOO_MANY, TOO_LOW, NOT_ENOUGH_MONEY, NO_ITEMS, TAKEN, CREATIVE, ERROR }

    /** Result of a placement or an accept with a reason. */
    public record Result(Outcome outcome, BigDecimal amount, int count) {
        /**
         * The amount holds the price, payout or missing sum depending on the outcome, and count is
         * non-zero only for successful request placements and fills, where it is the number of
         * pieces.
         */
        public boolean ok() { return outcome == Outcome.OK; }
    }

    private final EconomyCore core;
    /**
     * Supplies the minimum price, the sale tax, fresh listings by id, sale completion and item
     * delivery to request owners.
     */
    private final MarketService market;

    /** Held funds per offer, key = offer id. */
    private final Map<Long, Hold> offerHolds = new ConcurrentHashMap<>();
    /** Held budget per buy request, key = request id. */
    private final Map<Long, Hold> wantHolds = new ConcurrentHashMap<>();

    /**
     * These defaults match the fallbacks in reload and stay in effect when market.yml is absent.
     */
    private boolean offersEnabled = true;
    private boolean wantsEnabled = true;
    /**
     * In milliseconds: 172,800,000 ms is 48 hours, and the 604,800,000 below is 7 days.
     */
    private long offerDuration = 172800000L;
    private long wantDuration = 604800000L;
    /**
     * Both caps are compared against the player's currently OPEN rows only, so closed offers and
     * requests free their slots.
     */
    private int maxOffers = 10;
    private int maxWants = 5;
    /** Fee for advertising a buy request, charged at placement. */
    private double wantFeePercent = 0.0;

    public OfferBook(EconomyCore core, MarketService market) {
        this.core = core;
        this.market = market;
    }

    // Lifecycle

    public void reload() {
        // Without the file every setting keeps its current value rather than falling back to the
        // defaults.
        ConfigFile config = core.configs().get("market.yml");
        if (config == null) return;
        this.offersEnabled = config.getBool("offers.enabled", true);
        this.wantsEnabled = config.getBool("requests.enabled", true);
        this.offerDuration = config.getMillis("offers.duration", 172_800_000L);
        this.wantDuration = config.getMillis("requests.duration", 604_800_000L);
        // Read with a default of 10 and the bounds 1 and 100 passed to the config reader.
        this.maxOffers = config.getInt("offers.max-per-player", 10, 1, 100);
        this.maxWants = config.getInt("requests.max-per-player", 5, 1, 100);
        // Treated as a percentage in request, so 2.5 means 2.5 percent of the budget.
        this.wantFeePercent = config.getDouble("requests.fee-percent", 0d);
    }

    /** Re-hold all open offers and requests after restart; those that can't be covered are closed. */
    public void load() {
        // Settings are read first so the loaded rows are handled with current values.
        reload();
        // Both maps start empty; the rows read below fill them again.
        offerHolds.clear();
        wantHolds.clear();
        final Database db = core.database();
        for (Offer offer : query("SELECT id, listing_id, buyer, buyer_name, amount, currency, " +
                "note, created_at, expires_at, state FROM " + db.tOffers + " WHERE state = 'OPEN'")) {
            // An offer re-holds its full amount; a buyer who can no longer cover it has the offer
            // closed as EXPIRED without a hold ever existing.
            Hold hold = core.economy().hold(offer.buyer(), offer.currency(), offer.amount());
            if (hold.ok()) {
                offerHolds.put(offer.id(), hold);
            } else {
                close(offer, Offer.State.EXPIRED);
            }
        }
        for (WantAd want : queryWants("SELECT id, owner, owner_name, item, item_key, unit_price, " +
                "currency, wanted, filled, created_at, expires_at, state FROM " + db.tWants + " WHERE state = 'OPEN'")) {
            // Only remainingValue is held, because batches already filled were paid out when they
            // were filled.
            Hold hold = core.economy().hold(want.owner(), want.currency(), want.remainingValue());
            if (hold.ok()) {
                wantHolds.put(want.id(), hold);
            } else {
                // No hold exists for this request, so it is closed without releasing anything.
                cancelInternally(want, WantAd.State.CANCELLED);
            }
        }
        // The summary is logged only when at least one hold was restored.
        if (!offerHolds.isEmpty() || !wantHolds.isEmpty()) {
            core.logger().info("Auction house: " + offerHolds.size() + " open offers, " +
                    wantHolds.size() + " buy requests.");
        }
    }

    /**
     * Frees every local reservation but leaves the database rows OPEN, so the next load holds the
     * money again.
     */
    public void shutdown() {
        for (Hold hold : offerHolds.values()) hold.release();
        for (Hold hold : wantHolds.values()) hold.release();
        offerHolds.clear();
        wantHolds.clear();
    }

    public boolean offersEnabled() { return offersEnabled; }
    public boolean wantsEnabled() { return wantsEnabled; }
    public long offerDuration() { return offerDuration; }
    public long wantDuration() { return wantDuration; }
    public int maxWants() { return maxWants; }

    // Offers (buyer side)

    /** Place an offer. Holds the amount right now; without cover, no offer. */
    public Result offer(Player buyer, Listing listing, BigDecimal amount, String note) {
        if (!offersEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        if (listing == null || !listing.active() || listing.expired()) {
            return new Result(Outcome.NOT_FOUND, BigDecimal.ZERO, 0);
        }
        final String uuid = buyer.getUniqueId().toString();
        // Sellers are identified by their UUID string, the same form stored for buyers.
        if (listing.seller().equals(uuid)) return new Result(Outcome.OWN_LISTING, BigDecimal.ZERO, 0);

        final Currency currency = core.currencies().get(listing.currency());
        // Rounded to the currency's precision first, so the checks, the hold and the stored row
        // all use the same value.
        BigDecimal value = currency.round(amount);
        // The sign check rejects zero and negative amounts even when the configured minimum is
        // zero or below.
        if (value.signum() <= 0 || value.compareTo(market.minPrice()) < 0) {
            return new Result(Outcome.TOO_LOW, market.minPrice(), 0);
        }
        // The cap counts open offers across all listings, not just this one.
        if (offersBy(uuid).size() >= maxOffers) {
            return new Result(Outcome.TOO_MANY, BigDecimal.valueOf(maxOffers), 0);
        }
        // The hold is taken before anything is stored, so an offer never exists without covered
        // funds; on failure missing reports the shortfall.
        Hold hold = core.economy().hold(uuid, currency.id(), value);
        if (!hold.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, hold.missing(), 0);

        // A blank note is stored as null, and a longer one keeps only its first 100 characters.
        if (note == null || note.isBlank()) {
            note = null;
        } else {
            note = note.length() > 100 ? note.substring(0, 100) : note;
        }
        final long now = System.currentTimeMillis();
        final Database db = core.database();
        // The expiry is the creation time plus offerDuration, so with the default an offer placed
        // now lapses 48 hours later in expireDue.
        final long id = db.insert("INSERT INTO " + db.tOffers + " (listing_id, buyer, buyer_name, " +
                        "amount, currency, note, created_at, expires_at, state) VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, 'OPEN')",
                listing.id(), uuid, buyer.getName(), value, currency.id(),
                note, now, now + offerDuration);
        // A negative id means the insert failed; the hold is released so the buyer's money is not
        // left reserved for nothing.
        if (id < 0) {
            hold.release();
            return new Result(Outcome.ERROR, BigDecimal.ZERO, 0);
        }
        // Keyed by the row id, the same value other nodes receive in release messages.
        offerHolds.put(id, hold);
        // The id sent to the seller is the listing id, not the offer id.
        core.tell(listing.seller(), "market.offer-received",
                "player", buyer.getName(), "item", Items.name(listing.item()),
                "amount", currency.format(value, Locale.getDefault()), "id", String.valueOf(listing.id()));
        return new Result(Outcome.OK, value, 0);
    }

    // Offers (seller side)

    /**
     * Accept the offer: the listing is sold at the offered price. Any competing
     * offers are closed and their holds released.
     */
    public Result accept(Player seller, Offer offer) {
        // The listing is looked up fresh instead of trusting the state the caller saw.
        Listing listing = market.byId(offer.listingId());
        if (listing == null || !listing.active() || listing.expired()) {
            return new Result(Outcome.NOT_FOUND, BigDecimal.ZERO, 0);
        }
        if (!listing.seller().equals(seller.getUniqueId().toString())) {
            return new Result(Outcome.NOT_YOURS, BigDecimal.ZERO, 0);
        }
        // Claim the listing first, so only one buyer can win.
        if (!listing.close(Listing.State.SOLD)) return new Result(Outcome.NOT_FOUND, BigDecimal.ZERO, 0);
        // Claim the offer; if it is already closed, give the listing back.
        if (!claim(offer, Offer.State.ACCEPTED)) {
            // The listing was already marked SOLD by the claim above, so it has to be reopened or
            // it would vanish without a sale.
            listing.reopen();
            return new Result(Outcome.TAKEN, BigDecimal.ZERO, 0);
        }
        final Currency currency = core.currencies().get(offer.currency());
        // The reservation is dropped before the withdrawal so the same funds are not held and
        // withdrawn at once; the offer is already ACCEPTED, so no other path releases it.
        release(offerHolds, offer.id(), SyncWiring.RELEASE_OFFER);

        TxResult paid = core.economy().withdraw(offer.buyer(), currency.id(), offer.amount(),
                TxType.MARKET_SALE, "auction:offer #" + offer.id());
        // The offer stays ACCEPTED in this case, so it cannot be accepted a second time.
        if (!paid.ok()) {
            // Payment failed: the item goes back to the listing.
            listing.reopen();
            core.tell(offer.buyer(), "market.offer-unpaid", "item", Items.name(listing.item()));
            return new Result(Outcome.NOT_ENOUGH_MONEY, paid.missing(), 0);
        }

        // The market completes the sale with the offered amount in place of the asking price.
        market.completeSale(listing, offer.buyer(), offer.buyerName(), offer.amount(), currency);
        // The other offers on this listing are obsolete now: close and release.
        closeOthers(listing.id(), offer.id());
        core.tell(offer.buyer(), "market.offer-accepted",
                "item", Items.name(listing.item()), "amount", currency.format(offer.amount(), Locale.getDefault()));
        return new Result(Outcome.OK, offer.amount(), 0);
    }

    public void refuse(Offer offer) {
        // Only the caller that moves the offer out of OPEN releases the hold; a second refuse, or
        // one racing an accept or expiry, returns quietly.
        if (!claim(offer, Offer.State.REFUSED)) return;
        release(offerHolds, offer.id(), SyncWiring.RELEASE_OFFER);
        core.tell(offer.buyer(), "market.offer-refused", "id", String.valueOf(offer.listingId()));
    }

    public void withdrawOffer(Offer offer) {
        // Same claim-then-release order as refuse, but no message, since the buyer acted
        // themselves.
        if (!claim(offer, Offer.State.WITHDRAWN)) return;
        release(offerHolds, offer.id(), SyncWiring.RELEASE_OFFER);
    }

    /** Listing closed otherwise: each offer is released and closed. */
    void closeListing(long listingId) {
        // Offers already claimed by another action fail the claim and are skipped, so each hold is
        // released at most once here.
        for (Offer other : offersFor(listingId)) {
            if (!claim(other, Offer.State.EXPIRED)) continue;
            release(offerHolds, other.id(), SyncWiring.RELEASE_OFFER);
            core.tell(other.buyer(), "market.offer-expired", "id", String.valueOf(listingId));
        }
    }

    private void closeOthers(long listingId, long keep) {
        for (Offer other : offersFor(listingId)) {
            // The accepted offer is already out of OPEN, but it is skipped by id so it is never
            // touched here.
            if (other.id() == keep) continue;
            refuse(other);
        }
    }

    /** Conditional state change, so exactly one of the competing actions wins. */
    private boolean claim(Offer offer, Offer.State to) {
        final Database db = core.database();
        // The WHERE state = 'OPEN' guard makes the row count 1 only for the first caller; every
        // later one sees 0.
        final boolean won = db.update("UPDATE " + db.tOffers + " SET state = ? WHERE id = ? AND state = 'OPEN'",
                to.name(), offer.id()) > 0;
        // The in-memory offer changes only when the database change went through.
        if (won) offer.state(to);
        return won;
    }

    /**
     * Unlike claim, the local state is set whether or not the row matched; load uses it for offers
     * that could not be held again.
     */
    private void close(Offer offer, Offer.State to) {
        final Database db = core.database();
        db.update("UPDATE " + db.tOffers + " SET state = ? WHERE id = ? AND state = 'OPEN'", to.name(), offer.id());
        offer.state(to);
    }

    // Buy requests

    /**
     * Publish a buy request. Budget: unit price * amount is held. The
     * listing fee is charged from the holder immediately.
     */
    public Result request(Player owner, ItemStack sample, int amount, BigDecimal unitPrice, long duration) {
        // Checks run in order: feature switch, item and amount, per-player cap, then price.
        if (!wantsEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        if (sample == null || sample.getType().isAir() || amount <= 0) {
            return new Result(Outcome.NO_ITEMS, BigDecimal.ZERO, 0);
        }
        final String uuid = owner.getUniqueId().toString();
        if (wantsOf(uuid).size() >= maxWants) {
            return new Result(Outcome.TOO_MANY, BigDecimal.valueOf(maxWants), 0);
        }

        // Buy requests always use the primary currency, whatever currency the item is listed in
        // elsewhere.
        final Currency currency = core.currencies().primary();
        final BigDecimal unit = currency.round(unitPrice);
        if (unit.signum() <= 0 || unit.compareTo(market.minPrice()) < 0) {
            return new Result(Outcome.TOO_LOW, market.minPrice(), 0);
        }
        // The budget is the unit price times the count, for example 2.50 × 64 = 160.00.
        final BigDecimal total = unit.multiply(BigDecimal.valueOf(amount));
        // The fee is computed at six decimals and then rounded to the currency; for example 160.00
        // × 2.5 / 100 = 4.000000, charged as 4.00.
        BigDecimal fee = currency.round(total.multiply(BigDecimal.valueOf(wantFeePercent))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        // Players with the bypass permission pay no fee, so the withdrawal below is skipped.
        if (owner.hasPermission("shadoweconomy.bypass.tax")) fee = BigDecimal.ZERO;

        // The whole budget is held; the fee is charged separately from it.
        Hold hold = core.economy().hold(uuid, currency.id(), total);
        if (!hold.ok()) return new Result(Outcome.NOT_ENOUGH_MONEY, hold.missing(), 0);

        // The fee is withdrawn right away.
        if (fee.signum() > 0) {
            TxResult paid = core.economy().withdraw(uuid, currency.id(), fee,
                    TxType.MARKET_FEE, "auction:request-fee");
            // If the fee cannot be paid the budget hold is released and nothing is stored.
            if (!paid.ok()) {
                hold.release();
                return new Result(Outcome.NOT_ENOUGH_MONEY, paid.missing(), 0);
            }
        }

        // Only a single-piece sample is stored; the wanted count lives in its own column.
        final ItemStack one = sample.clone();
        one.setAmount(1);
        final long now = System.currentTimeMillis();
        final Database db = core.database();
        // A caller duration of zero or less falls back to wantDuration, which is 7 days by
        // default.
        final long rowId = db.insert("INSERT INTO " + db.tWants + " (owner, owner_name, item, display, " +
                "item_key, unit_price, currency, wanted, filled, created_at, expires_at, state) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, 'OPEN')",
                uuid, owner.getName(), Items.encode(one), Items.name(one), Items.key(one),
                unit, currency.id(), amount, now, now + (duration > 0 ? duration : wantDuration));
        // On a failed insert the hold is released and a charged fee is paid back as a deposit.
        if (rowId < 0) {
            hold.release();
            if (fee.signum() > 0) {
                core.economy().deposit(uuid, currency.id(), fee, TxType.DEPOSIT, "auction:request-fee refund");
            }
            return new Result(Outcome.ERROR, BigDecimal.ZERO, 0);
        }
        wantHolds.put(rowId, hold);
        // A successful result reports the held budget as amount and the requested pieces as count.
        return new Result(Outcome.OK, total, amount);
    }

    /**
     * A seller fills amount pieces of the request from their own inventory.
     * They receive the funds, the buyer the items.
     */
    public Result fill(Player seller, WantAd want, int amount) {
        if (!wantsEnabled) return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        // Players whose selling is blocked get CREATIVE before any other check.
        if (core.sellingBlocked(seller)) return new Result(Outcome.CREATIVE, BigDecimal.ZERO, 0);
        if (want == null || !want.open()) return new Result(Outcome.NOT_FOUND, BigDecimal.ZERO, 0);
        if (want.owner().equals(seller.getUniqueId().toString())) {
            return new Result(Outcome.OWN_LISTING, BigDecimal.ZERO, 0);
        }

        // Counts matching items in the seller's inventory.
        final int carried = Items.count(seller.getInventory(), want.item());
        // The batch is the smallest of what was asked, what is still wanted and what is carried;
        // for example asking 64 with 20 remaining and 50 carried gives 20.
        final int count = Math.min(Math.min(amount, want.remaining()), carried);
        if (count <= 0) return new Result(Outcome.NO_ITEMS, BigDecimal.ZERO, 0);

        // Book the fill first, so two sellers can't serve one budget.
        final Database db = core.database();
        // The guard filled + count <= wanted rejects a batch that would overfill the request, so
        // two sellers cannot both fill the last pieces.
        final int booked = db.update("UPDATE " + db.tWants + " SET filled = filled + ? " +
                        "WHERE id = ? AND state = 'OPEN' AND filled + ? <= wanted",
                count, want.id(), count);
        // TAKEN covers both a request that is no longer OPEN and one whose remaining room another
        // fill used up.
        if (booked <= 0) return new Result(Outcome.TAKEN, BigDecimal.ZERO, 0);
        {
            // The stored count is read back because other fills may have landed too; if the row is
            // gone the local count plus this batch is used.
            java.util.List<Integer> nowFilled = db.query(
                    "SELECT filled FROM " + db.tWants + " WHERE id = ?", rs -> rs.getInt(1), want.id());
            want.filled(nowFilled.isEmpty() ? want.filled() + count : nowFilled.get(0));
        }
        final Currency currency = core.currencies().get(want.currency());
        // The payment covers only this batch, for example 2.50 × 20 = 50.00.
        final BigDecimal total = currency.round(want.unitPrice().multiply(BigDecimal.valueOf(count)));

        // Buyer's money for exactly this batch.
        release(wantHolds, want.id(), SyncWiring.RELEASE_WANT);
        TxResult paid = core.economy().withdraw(want.owner(), currency.id(), total,
                TxType.MARKET_SALE, "auction:request #" + want.id());
        if (!paid.ok()) {
            // Give the filled portion back.
            db.update("UPDATE " + db.tWants + " SET filled = filled - ?, state = 'CANCELLED' WHERE id = ?",
                    count, want.id());
            // The local object is brought in line with the rollback and the cancellation written
            // just above.
            want.filled(want.filled() - count);
            want.state(WantAd.State.CANCELLED);
            core.tell(want.owner(), "market.request-unpaid", "item", want.display());
            return new Result(Outcome.NOT_ENOUGH_MONEY, paid.missing(), 0);
        }

        // Items from the seller's inventory.
        Items.remove(seller.getInventory(), want.item(), count);

        // The sale tax is a percentage of the batch total; at 5 percent a 50.00 batch is taxed
        // 2.50 and the seller receives 47.50.
        final BigDecimal tax = currency.round(total.multiply(BigDecimal.valueOf(market.saleTaxPercent()))
                .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        BigDecimal sellerTax = tax;
        if (seller.hasPermission("shadoweconomy.bypass.tax")) {
            sellerTax = BigDecimal.ZERO;
        }
        // The seller gets the total minus their tax, so with the bypass permission they receive
        // the full amount.
        core.economy().deposit(seller.getUniqueId().toString(), currency.id(),
                total.subtract(sellerTax), TxType.MARKET_SALE, "auction:request #" + want.id());
        if (sellerTax.signum() > 0) {
            // Tax goes to the configured tax account, or is only recorded.
            final String sink = core.settings().taxAccount();
            // A blank tax account or the name "server" means the tax is only written to the
            // transaction log, not paid to anyone.
            if (sink == null || sink.isBlank() || sink.equalsIgnoreCase("server")) {
                core.transactions().record(TxType.MARKET_FEE, currency.id(), sellerTax,
                        seller.getUniqueId().toString(), null, "auction:request-tax #" + want.id());
            } else {
                // Any other name is paid into a system account id built from that name.
                core.economy().deposit(Ids.synthetic("system", sink),
                        currency.id(), sellerTax, TxType.MARKET_FEE, "auction:request-tax #" + want.id());
            }
        }

        // The delivered stack is a copy of the stored sample with the batch count, passed to the
        // market's claim path for the request owner.
        final ItemStack delivered = want.item().clone();
        delivered.setAmount(count);
        market.claim(want.owner(), delivered, "auction:request");

        // Whatever is still wanted is held again, for example 20 pieces left at 2.50 hold 50.00.
        if (want.remaining() > 0) {
            Hold again = core.economy().hold(want.owner(), currency.id(), want.remainingValue());
            if (again.ok()) wantHolds.put(want.id(), again);
        } else {
            // The guard filled >= wanted keeps the request from being marked FILLED unless the
            // stored count really reached the target.
            db.update("UPDATE " + db.tWants + " SET state = 'FILLED' WHERE id = ? AND filled >= wanted", want.id());
            want.state(WantAd.State.FILLED);
        }

        core.tell(want.owner(), "market.request-filled",
                "count", String.valueOf(count), "item", want.display(),
                "player", seller.getName(), "left", String.valueOf(want.remaining()));
        market.wake(want.owner());
        // The reported amount is the seller's net payout.
        return new Result(Outcome.OK, total.subtract(sellerTax), count);
    }

    public Result cancelRequest(WantAd want) {
        if (want == null) return new Result(Outcome.NOT_FOUND, BigDecimal.ZERO, 0);
        final Database db = core.database();
        // Only a request still OPEN can be cancelled; one that was filled, expired or already
        // cancelled gives TAKEN.
        if (db.update("UPDATE " + db.tWants + " SET state = 'CANCELLED' WHERE id = ? AND state = 'OPEN'",
                want.id()) <= 0) {
            return new Result(Outcome.TAKEN, BigDecimal.ZERO, 0);
        }
        want.state(WantAd.State.CANCELLED);
        release(wantHolds, want.id(), SyncWiring.RELEASE_WANT);
        // The amount returned is the unpaid budget that was held for the remaining pieces.
        return new Result(Outcome.OK, want.remainingValue(), 0);
    }

    /** Changes the state without releasing any hold. */
    private void cancelInternally(WantAd want, WantAd.State to) {
        final Database db = core.database();
        // The local state is set even when the conditional update matched nothing.
        db.update("UPDATE " + db.tWants + " SET state = ? WHERE id = ? AND state = 'OPEN'", to.name(), want.id());
        want.state(to);
    }

    // Expiry

    public void expireDue() {
        final Database db = core.database();
        // One timestamp serves both sweeps, so offers and requests are judged against the same
        // moment.
        final long now = System.currentTimeMillis();
        for (Offer offer : query("SELECT id, listing_id, buyer, buyer_name, amount, currency, " +
                        "note, created_at, expires_at, state FROM " + db.tOffers + " WHERE state = 'OPEN' AND expires_at <= ?",
                now)) {
            // The claim lets an accept or refusal that already won take precedence over the
            // expiry.
            if (!claim(offer, Offer.State.EXPIRED)) continue;
            release(offerHolds, offer.id(), SyncWiring.RELEASE_OFFER);
            core.tell(offer.buyer(), "market.offer-expired", "id", String.valueOf(offer.listingId()));
        }
        for (WantAd want : queryWants("SELECT id, owner, owner_name, item, item_key, unit_price, " +
                        "currency, wanted, filled, created_at, expires_at, state FROM " + db.tWants +
                        " WHERE state = 'OPEN' AND expires_at <= ?",
                now)) {
            // The state is written before the hold goes, and the owner is told how many pieces
            // were never filled.
            cancelInternally(want, WantAd.State.EXPIRED);
            release(wantHolds, want.id(), SyncWiring.RELEASE_WANT);
            core.tell(want.owner(), "market.request-expired",
                    "item", want.display(), "left", String.valueOf(want.remaining()));
        }
    }

    /**
     * Release the held funds of a finished offer / request. The local hold
     * is released immediately and the change is sent to the other nodes over
     * SyncBus, so the reserve disappears on all nodes.
     */
    private void release(Map<Long, Hold> holds, long id, String channel) {
        // A missing local hold, for instance one held on another node, is skipped, but the id is
        // still published.
        final Hold hold = holds.remove(id);
        if (hold != null) hold.release();
        final SyncBus bus = core.sync();
        if (bus != null && bus.enabled()) bus.publish(channel, String.valueOf(id));
    }

    /** Another node finished an offer/request — release the local hold. */
    public void releaseRemote(boolean offer, long id) {
        // The flag picks which map the id belongs to; nothing is published again, so a message is
        // not sent back to the other nodes.
        final Hold hold = (offer ? offerHolds : wantHolds).remove(id);
        if (hold != null) hold.release();
    }

    // Views

    public List<Offer> offersFor(long listingId) {
        final Database db = core.database();
        // Highest offer first, so the seller sees the best price at the top.
        return query("SELECT id, listing_id, buyer, buyer_name, amount, currency, note, created_at, " +
                "expires_at, state FROM " + db.tOffers + " WHERE listing_id = ? AND state = 'OPEN' " +
                "ORDER BY amount DESC", listingId);
    }

    /** My offers (buyer side). */
    public List<Offer> offersBy(String buyer) {
        final Database db = core.database();
        // Newest first; offer uses the size of this list for the per-player cap.
        return query("SELECT id, listing_id, buyer, buyer_name, amount, currency, note, created_at, " +
                "expires_at, state FROM " + db.tOffers + " WHERE buyer = ? AND state = 'OPEN' " +
                "ORDER BY created_at DESC", buyer);
    }

    /** All offers for one seller's active listings. */
    public List<Offer> offersToSeller(String seller) {
        final Database db = core.database();
        // Only offers on the seller's ACTIVE listings are returned, highest amount first.
        return query("SELECT o.id, o.listing_id, o.buyer, o.buyer_name, o.amount, o.currency, " +
                "o.note, o.created_at, o.expires_at, o.state FROM " + db.tOffers + " o " +
                "JOIN " + db.tListings + " l ON l.id = o.listing_id WHERE l.seller = ? AND l.state = 'ACTIVE' " +
                "AND o.state = 'OPEN' ORDER BY o.amount DESC", seller);
    }

    public Offer offer(long id) {
        final Database db = core.database();
        // Looks the offer up by id in any state, and returns null if it does not exist.
        List<Offer> rows = query("SELECT id, listing_id, buyer, buyer_name, amount, currency, " +
                "note, created_at, expires_at, state FROM " + db.tOffers + " WHERE id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<WantAd> openRequests(String search) {
        final Database db = core.database();
        // Only the 300 newest open requests are read, so a search never finds a match among older
        // ones.
        List<WantAd> all = queryWants("SELECT id, owner, owner_name, item, item_key, unit_price, " +
                "currency, wanted, filled, created_at, expires_at, state FROM " + db.tWants +
                " WHERE state = 'OPEN' ORDER BY created_at DESC LIMIT 300");
        if (search == null || search.isBlank()) return all;
        final String needle = search.toLowerCase(Locale.ROOT);
        // A request is kept when the search text appears, ignoring case, in either its display
        // name or its owner's name.
        all.removeIf(w -> !w.display().toLowerCase(Locale.ROOT).contains(needle) &&
                !w.ownerName().toLowerCase(Locale.ROOT).contains(needle));
        return all;
    }

    public List<WantAd> wantsOf(String owner) {
        final Database db = core.database();
        return queryWants("SELECT id, owner, owner_name, item, item_key, unit_price, currency, " +
                "wanted, filled, created_at, expires_at, state FROM " + db.tWants +
                " WHERE owner = ? AND state = 'OPEN' ORDER BY created_at DESC", owner);
    }

    public WantAd request(long id) {
        final Database db = core.database();
        List<WantAd> rows = queryWants("SELECT id, owner, owner_name, item, item_key, unit_price, " +
                "currency, wanted, filled, created_at, expires_at, state FROM " + db.tWants + " WHERE id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Open requests the given item would fit, highest unit price first. */
    public List<WantAd> matching(ItemStack stack) {
        // Reuses the unfiltered open list, so it has the same 300-row limit as openRequests.
        List<WantAd> found = openRequests(null);
        found.removeIf(want -> !want.matches(stack));
        // Sorted highest unit price first, so the seller sees the best payer at the top.
        found.sort((a, b) -> b.unitPrice().compareTo(a.unitPrice()));
        return found;
    }

    private java.util.List<Offer> query(String sql, Object... params) {
        // Columns are read by position, so every offer SELECT must list its ten columns in this
        // exact order; an unknown state string makes valueOf throw.
        return core.database().query(sql, rs -> new Offer(rs.getLong(1), rs.getLong(2),
                rs.getString(3), rs.getString(4), rs.getBigDecimal(5), rs.getString(6),
                rs.getString(7), rs.getLong(8), rs.getLong(9), Offer.State.valueOf(rs.getString(10))), params);
    }

    private java.util.List<WantAd> queryWants(String sql, Object... params) {
        return core.database().query(sql, rs -> {
            // A row whose stored item cannot be decoded maps to null instead of a WantAd.
            ItemStack item = Items.decode(rs.getString(4));
            if (item == null) return null;
            return new WantAd(rs.getLong(1), rs.getString(2), rs.getString(3), item, rs.getString(5),
                    rs.getBigDecimal(6), rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getLong(10),
                    rs.getLong(11), WantAd.State.valueOf(rs.getString(12)));
        }, params);
    }
}
