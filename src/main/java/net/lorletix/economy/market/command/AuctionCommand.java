/*
 * Routes /ah and its subcommands to the auction house. run lowercases the first argument and
 * either opens a menu or parses the remaining arguments, calls core.market() or its offer book,
 * and turns the returned Result or Outcome into a message key. The admin branch is dispatched
 * before ctx.player() is called, and its remove action also handles a caller with no player. Admin
 * expire and end only run on the primary sync node, and their work is queued on the global
 * scheduler. complete supplies tab suggestions from the same subcommand names, plus live listing
 * ids.
 */
package net.lorletix.economy.market.command;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.market.OfferBook;
import net.lorletix.economy.market.gui.CollectionMenu;
import net.lorletix.economy.market.gui.ListingMenu;
import net.lorletix.economy.market.gui.MarketFeedback;
import net.lorletix.economy.market.gui.MarketMenu;
import net.lorletix.economy.market.gui.MyListingsMenu;
import net.lorletix.economy.market.gui.OffersMenu;
import net.lorletix.economy.market.gui.RequestsMenu;
import net.lorletix.economy.market.gui.SellMenu;
import net.lorletix.economy.market.gui.WatchlistMenu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Everything you can do against the auction house. {@code /ah} alone opens the
 * menu; the subcommands act directly.
 */
public final class AuctionCommand extends ShadowCommand {

    /**
     * The base permission covers the command as a whole; sell, auction, bundle and admin also
     * check their own nodes through ctx.require.
     */
    public AuctionCommand(EconomyCore core) {
        super(core, "ah");
        aliases("auction", "auctionhouse");
        permission("shadoweconomy.market");
        description("The server auction house");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // With no arguments the fallback is the empty string, which the "" case below turns into
        // the main market menu.
        String sub = ctx.lower(0, "");
        // admin is checked before ctx.player() so the admin path can decide for itself how to
        // treat a caller that is not a player.
        if (sub.equals("admin")) {
            admin(ctx);
            return;
        }

        Player player = ctx.player();
        switch (sub) {
            case "" -> new MarketMenu(core, player).open();
            case "sell" -> list(ctx, Listing.Kind.BIN);
            case "auction" -> list(ctx, Listing.Kind.AUCTION);
            case "bundle" -> bundle(ctx);
            case "bid" -> bid(ctx);
            case "view" -> view(ctx);
            case "mine" -> new MyListingsMenu(core, player).open();
            case "claims" -> new CollectionMenu(core, player).open();
            case "offer" -> offer(ctx);
            // A second argument starting with "m", such as "mine", passes false; "in", anything
            // else, or no argument passes true.
            case "offers" -> new OffersMenu(core, player,
                    !ctx.lower(1, "").startsWith("m")).open();
            // Both spellings run the same handler, but only "want" appears in tab completion.
            case "want", "request" -> want(ctx);
            case "watch" -> watch(ctx);
            case "stats" -> stats(ctx);
            // Everything after "search" becomes the menu's filter text before the menu opens.
            case "search" -> new MarketMenu(core, player).filter(ctx.rest(1)).open();
            default -> ctx.msg("market.usage");
        }
    }

    private void list(CommandCtx ctx, Listing.Kind kind) {
        Player player = ctx.player();
        ctx.require(kind == Listing.Kind.AUCTION
                ? "shadoweconomy.market.auction" : "shadoweconomy.market.sell");

        // Without a price the sell menu opens instead, for both fixed-price and auction listings.
        if (!ctx.has(1)) {
            new SellMenu(core, player).open();
            return;
        }
        // "Hold the item, type the price": the item in the main hand is listed.
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The price has no fallback, so argument 1 must be a readable amount.
        BigDecimal price = ctx.amount(1, null);
        // The market default applies unless argument 2 parses; TimeUtil.parse returns null for
        // text it cannot read, which fails with market.bad-duration.
        long duration = core.market().defaultDuration();
        if (ctx.has(2)) {
            Duration parsed = TimeUtil.parse(ctx.str(2));
            if (parsed == null) throw ctx.fail("market.bad-duration", "value", ctx.str(2));
            duration = parsed.toMillis();
        }
        // A buy-now price is read only for auctions; for "sell" a fourth argument is ignored.
        BigDecimal binPrice = null;
        if (kind == Listing.Kind.AUCTION && ctx.has(3)) {
            binPrice = NumberUtil.parseAmount(ctx.str(3), null);
            if (binPrice == null) throw ctx.fail("common.invalid-number", "value", ctx.str(3));
        }

        MarketService.Result result = core.market().create(player, hand, price, kind,
                duration, binPrice, false);
        // On failure MarketFeedback gets both the listing and the result, so it can pick the
        // message for the outcome.
        if (!result.ok()) {
            MarketFeedback.report(core, player, result.listing(), result);
            return;
        }
        // The reply uses the listing's own currency, and result.amount() is shown as the fee.
        Currency currency = core.currencies().get(result.listing().currency());
        Locale locale = core.messages().locale(player);
        // The time shown is computed from the created listing's millisLeft, not taken from the
        // parsed duration.
        ctx.msg(kind == Listing.Kind.AUCTION ? "market.listed-auction" : "market.listed",
                "item", Items.name(result.listing().item()),
                "amount", String.valueOf(result.listing().amount()),
                "price", currency.format(price, locale),
                "fee", currency.format(result.amount(), locale),
                "time", TimeUtil.compact(Duration.ofMillis(result.listing().millisLeft())),
                "id", String.valueOf(result.listing().id()));
    }

    private void bundle(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadoweconomy.market.sell");
        // Bundles need both the sell permission and the market's bundle switch.
        if (!core.market().bundlesEnabled()) throw ctx.fail("market.disabled");
        if (!ctx.has(1)) throw ctx.fail("market.usage-bundle");

        BigDecimal price = ctx.amount(1, null);
        long duration = core.market().defaultDuration();
        if (ctx.has(2)) {
            Duration parsed = TimeUtil.parse(ctx.str(2));
            if (parsed == null) throw ctx.fail("market.bad-duration", "value", ctx.str(2));
            duration = parsed.toMillis();
        }
        // Every non-empty storage slot goes into the bundle; each stack is cloned so the list does
        // not share objects with the inventory.
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR) stacks.add(stack.clone());
        }
        // An inventory with no items fails here, before the market is called.
        if (stacks.isEmpty()) throw ctx.fail("shop.empty-hand");

        // Bundles are always fixed-price, with no buy-now price.
        MarketService.Result result = core.market().createBundle(player, stacks, price,
                Listing.Kind.BIN, duration, null);
        if (!result.ok()) {
            MarketFeedback.report(core, player, result.listing(), result);
            return;
        }
        // Unlike list, this reply formats with the primary currency rather than the listing's
        // currency.
        Currency currency = core.currencies().primary();
        // count is the number of stacks collected, not the total item quantity.
        ctx.msg("market.bundle-listed",
                "count", String.valueOf(stacks.size()),
                "price", currency.format(price, core.messages().locale(player)));
    }

    private void bid(CommandCtx ctx) {
        Player player = ctx.player();
        // Both a listing id and an amount are required before anything is looked up.
        if (!ctx.has(2)) throw ctx.fail("market.usage-bid");
        // A non-numeric id becomes -1 before the lookup; a null result fails with market.gone.
        Listing listing = core.market().byId(ctx.intOr(1, -1));
        if (listing == null) throw ctx.fail("market.gone");

        // The fallback amount is the player's whole available balance.
        BigDecimal max = ctx.amount(2,
                core.economy().available(player.getUniqueId().toString(), listing.currency()));
        MarketService.Result result = core.market().bid(player, listing, max);
        // Success and failure alike are reported through MarketFeedback.
        MarketFeedback.report(core, player, listing, result);
    }

    private void view(CommandCtx ctx) {
        Listing listing = core.market().byId(ctx.intOr(1, -1));
        if (listing == null) throw ctx.fail("market.gone");
        new ListingMenu(core, ctx.player(), listing).open();
    }

    private void offer(CommandCtx ctx) {
        Player player = ctx.player();
        if (!ctx.has(2)) throw ctx.fail("market.usage-offer");
        Listing listing = core.market().byId(ctx.intOr(1, -1));
        if (listing == null) throw ctx.fail("market.gone");

        // The offer is valued in the listing's currency, and the fallback amount is the player's
        // available balance in that currency.
        Currency currency = core.currencies().get(listing.currency());
        BigDecimal amount = ctx.amount(2,
                core.economy().available(player.getUniqueId().toString(), currency.id()));
        // Optional message attached to the offer.
        String message = ctx.has(3) ? ctx.rest(3) : null;

        OfferBook.Result result = core.market().offers().offer(player, listing, amount, message);
        Locale locale = core.messages().locale(player);
        if (result.ok()) {
            ctx.msg("market.offer-sent",
                    "amount", currency.format(result.amount(), locale),
                    "player", listing.sellerName() == null ? "?" : listing.sellerName());
            return;
        }
        // Outcomes with no entry of their own fall back to common.operation-failed.
        String key = switch (result.outcome()) {
            case NOT_ENOUGH_MONEY -> "market.offer-cannot-afford";
            case TOO_MANY -> "market.offer-too-many";
            case TOO_LOW -> "market.price-too-low";
            case OWN_LISTING -> "market.own-listing";
            case DISABLED -> "market.disabled";
            default -> "common.operation-failed";
        };
        // All three placeholders are passed whatever the key, so each message can use the ones it
        // needs.
        ctx.msg(key, "missing", currency.format(result.amount(), locale),
                "min", currency.format(core.market().minPrice(), locale),
                "max", String.valueOf(core.market().offers().maxWants()));
    }

    private void want(CommandCtx ctx) {
        Player player = ctx.player();
        // The switch is checked first, so with wants off even the plain menu does not open.
        if (!core.market().offers().wantsEnabled()) throw ctx.fail("market.disabled");

        if (!ctx.has(1)) {
            new RequestsMenu(core, player).open();
            return;
        }
        if (ctx.lower(1, "").equals("mine")) {
            new RequestsMenu(core, player).mine(true).open();
            return;
        }
        // /ah want <amount> <unit price> [duration]: what is IN the hand is
        // what is being asked for, like creating a listing.
        if (!ctx.has(2)) throw ctx.fail("market.usage-want");
        // A non-numeric amount becomes 0, so "abc" and "-5" both fail with invalid-number.
        int amount = ctx.intOr(1, 0);
        if (amount <= 0) throw ctx.fail("common.invalid-number", "value", ctx.str(1));
        Currency currency = core.currencies().primary();
        BigDecimal unit = ctx.amount(2, null);
        // Unlike listings, no default duration is applied here; 0 is passed when argument 3 is
        // absent, and request decides what that means.
        long duration = 0;
        if (ctx.has(3)) {
            Duration parsed = TimeUtil.parse(ctx.str(3));
            if (parsed == null) throw ctx.fail("market.bad-duration", "value", ctx.str(3));
            duration = parsed.toMillis();
        }

        // The held item is read only after every argument has parsed; an empty hand comes back as
        // NO_ITEMS and maps to market.request-hold-item.
        ItemStack hand = player.getInventory().getItemInMainHand();
        OfferBook.Result result = core.market().offers().request(player, hand, amount, unit, duration);
        Locale locale = core.messages().locale(player);
        // The success reply uses the primary currency and shows result.amount() as the total.
        if (result.ok()) {
            ctx.msg("market.request-created",
                    "count", String.valueOf(amount),
                    "item", Items.name(hand),
                    "total", currency.format(result.amount(), locale));
            return;
        }
        String key = switch (result.outcome()) {
            case NOT_ENOUGH_MONEY -> "market.request-cannot-afford";
            case TOO_MANY -> "market.request-too-many";
            case TOO_LOW -> "market.price-too-low";
            case DISABLED -> "market.disabled";
            case NO_ITEMS -> "market.request-hold-item";
            default -> "common.operation-failed";
        };
        ctx.msg(key, "missing", currency.format(result.amount(), locale),
                "max", String.valueOf(core.market().offers().maxWants()),
                "min", currency.format(core.market().minPrice(), locale));
    }

    private void watch(CommandCtx ctx) {
        Player player = ctx.player();
        String action = ctx.lower(1, "");
        // Any other action, including "list" or none, opens the watchlist menu.
        if (!action.equals("add") && !action.equals("aggiungi")) {
            new WatchlistMenu(core, player).open();
            return;
        }
        // Accepts a material or, when it is not one, a keyword.
        String what = ctx.str(2);
        if (what == null) throw ctx.fail("market.usage-watch");
        // A name that matches a material, such as "diamond", becomes that material with no
        // keyword; otherwise the raw text is the keyword and material is null.
        Material material = Material.matchMaterial(what.toUpperCase(Locale.ROOT));
        // An unreadable ceiling parses to null; null or non-positive values are sent as null,
        // which means no price limit.
        BigDecimal max = ctx.has(3) ? NumberUtil.parseAmount(ctx.str(3), null) : null;

        MarketService.Outcome outcome = core.market().addWatch(player,
                material == null ? what : null, material,
                max == null || max.signum() <= 0 ? null : max);
        // Every outcome other than OK is reported as the watch limit.
        if (outcome == MarketService.Outcome.OK) {
            ctx.msg("market.watch-added", "what", what);
        } else {
            ctx.msg("market.watch-limit", "max", String.valueOf(core.market().watchlistMax()));
        }
    }

    private void stats(CommandCtx ctx) {
        Player player = ctx.player();
        // Stats are looked up by the player's UUID string and shown in the primary currency.
        MarketService.Stats stats = core.market().statsOf(player.getUniqueId().toString());
        Currency currency = core.currencies().primary();
        Locale locale = core.messages().locale(player);
        // A player with no best sale gets "-" in place of the item name.
        ctx.msg("market.stats",
                "active", String.valueOf(stats.active()),
                "sold", String.valueOf(stats.sold()),
                "earned", currency.format(stats.earned(), locale),
                "bought", String.valueOf(stats.bought()),
                "spent", currency.format(stats.spent(), locale),
                "best", currency.format(stats.bestSale(), locale),
                "best-item", stats.bestItem() == null ? "-" : stats.bestItem());
    }

    private void admin(CommandCtx ctx) {
        ctx.require("shadoweconomy.market.admin");
        String action = ctx.lower(1, "");
        switch (action) {
            case "expire" -> {
                // Expiry runs only on the primary node; the confirmation is sent from inside the
                // scheduled task, after expireDue returns.
                if (!core.sync().primary()) throw ctx.fail("market.admin-not-primary");
                core.scheduler().global(() -> {
                    core.market().expireDue();
                    ctx.msg("market.admin-expired");
                });
            }
            case "remove" -> {
                // The id is read as an int and widened to long; a non-numeric id becomes -1.
                long id = ctx.intOr(2, -1);
                Listing listing = core.market().byId(id);
                if (listing == null) throw ctx.fail("market.gone");
                MarketService.Result result;
                Player admin = ctx.playerOrNull();
                // A caller with no player goes through forceCancel and is always told the listing
                // was removed; a player admin goes through cancel, whose result can fail.
                if (admin == null) {
                    core.market().forceCancel(listing);
                    ctx.msg("market.admin-removed", "id", String.valueOf(id));
                    return;
                }
                result = core.market().cancel(admin, listing);
                ctx.msg(result.ok() ? "market.admin-removed" : "common.operation-failed",
                        "id", String.valueOf(id));
            }
            case "end" -> {
                long id = ctx.intOr(2, -1);
                Listing listing = core.market().byId(id);
                if (listing == null) throw ctx.fail("market.gone");
                // The listing is looked up before the primary check, so a missing id reports
                // market.gone even on a non-primary node.
                if (!core.sync().primary()) throw ctx.fail("market.admin-not-primary");
                // The listing found now is captured and ended later, when the global scheduler
                // runs the task.
                core.scheduler().global(() -> {
                    core.market().endNow(listing);
                    ctx.msg("market.admin-ended", "id", String.valueOf(id));
                });
            }
            default -> ctx.msg("market.admin-usage");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The request alias is not offered at index 0.
        if (index == 0) return List.of("sell", "auction", "bundle", "bid", "offer", "offers",
                "want", "view", "mine", "claims", "watch", "stats", "search", "admin");
        String sub = ctx.lower(0, "");
        if (index == 1) {
            if (sub.equals("admin")) return List.of("expire", "remove", "end");
            if (sub.equals("watch")) return List.of("add", "list");
            if (sub.equals("offers")) return List.of("in", "mine");
            if (sub.equals("want")) return List.of("mine", "1", "16", "64");
            // At most 20 ids are suggested, in the order active() returns the listings.
            if (sub.equals("offer")) {
                List<String> ids = new ArrayList<>();
                for (Listing listing : core.market().active()) {
                    ids.add(String.valueOf(listing.id()));
                    if (ids.size() >= 20) break;
                }
                return ids;
            }
            if (sub.equals("bid") || sub.equals("view")) {
                List<String> ids = new ArrayList<>();
                for (Listing listing : core.market().active()) {
                    ids.add(String.valueOf(listing.id()));
                    if (ids.size() >= 20) break;
                }
                return ids;
            }
            // Any other first argument, such as sell or auction, gets sample prices.
            return List.of("100", "1000", "10000");
        }
        // Duration samples are offered in the third position only for subcommands that take a
        // duration there.
        if (index == 2 && (sub.equals("sell") || sub.equals("auction") || sub.equals("bundle"))) {
            return List.of("6h", "12h", "24h", "48h", "7d");
        }
        // For bid the third position is the maximum amount, so sample amounts are offered.
        if (index == 2 && sub.equals("bid")) return List.of("100", "1000", "10000");
        return List.of();
    }
}
