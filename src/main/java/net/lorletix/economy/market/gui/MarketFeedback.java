/*
 * Turns a MarketService.Result into one chat message for the player, choosing the message key by
 * outcome. Amounts are formatted in the listing's currency and the player's locale. With a null
 * listing, the default currency is used and the item name is "?". An OK result is split by listing
 * state into cancelled, bid placed or bought, and outcomes not listed fall through to a generic
 * failure message.
 */
package net.lorletix.economy.market.gui;

import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;
import net.lorletix.economy.market.MarketService;

import org.bukkit.entity.Player;

/** Translates a market {@link MarketService.Result} into player feedback. */
public final class MarketFeedback {

    private MarketFeedback() {
    }

    public static void report(EconomyCore core, Player player,
                              Listing listing, MarketService.Result result) {
        // Resolves the currency up front so every amount-bearing case formats in the same
        // currency.
        Currency currency = core.currencies().get(listing == null
                ? core.currencies().defaultId() : listing.currency());
        Locale locale = core.messages().locale(player);
        String item = listing == null ? "?" : Items.name(listing.item());
        switch (result.outcome()) {
            case OK -> {
                // An OK result with no listing sends no message at all.
                if (listing == null) return;
                // The cancelled state is checked first, so a cancelled auction reports
                // cancellation rather than a bid.
                if (listing.state() == Listing.State.CANCELLED) {
                    core.messages().send(player, "market.cancelled", "item", item);
                } else if (listing.kind() == Listing.Kind.AUCTION && listing.active()) {
                    core.messages().send(player, "market.bid-placed", "item", item,
                            "amount", currency.format(result.amount(), locale),
                            "max", currency.format(
                                    core.market().myMaximum(
                                            listing, player.getUniqueId().toString()),
                                    locale));
                } else {
                    core.messages().send(player, "market.bought", "item", item,
                            "amount", String.valueOf(listing.totalItems()),
                            "total", currency.format(result.amount(), locale));
                }
            }
            case DISABLED -> core.messages().send(player, "market.disabled");
            case BLACKLISTED -> core.messages().send(player, "market.blacklisted",
                    "item", item);
            case PRICE_TOO_LOW -> core.messages().send(player,
                    "market.price-too-low",
                    "min", currency.format(result.amount(), locale));
            case PRICE_TOO_HIGH -> core.messages().send(player,
                    "market.price-too-high",
                    "max", currency.format(result.amount(), locale));
            // The slot count is printed as a plain number rather than formatted as currency.
            case TOO_MANY -> core.messages().send(player, "market.too-many",
                    "slots", result.amount().toPlainString());
            case NO_ITEM -> core.messages().send(player, "shop.empty-hand");
            case NOT_ENOUGH_MONEY -> core.messages().send(player,
                    "market.not-enough-money",
                    "missing", currency.format(result.amount(), locale));
            case NOT_FOUND -> core.messages().send(player, "market.gone");
            case NOT_YOURS -> core.messages().send(player, "market.not-yours");
            case OWN_LISTING -> core.messages().send(player, "market.own-listing");
            case BID_TOO_LOW -> core.messages().send(player, "market.bid-too-low",
                    "min", currency.format(result.amount(), locale));
            case NOT_AN_AUCTION -> core.messages().send(player, "market.not-an-auction");
            case HAS_BIDS -> core.messages().send(player, "market.cannot-cancel");
            case WATCH_LIMIT -> core.messages().send(player, "market.watch-limit",
                    "max", String.valueOf(core.market().watchlistMax()));
            // This reports a cancelled action with the shop message key, which is a different case
            // from a cancelled listing, handled under OK.
            case CANCELLED -> core.messages().send(player, "shop.cancelled");
            case CREATIVE -> core.messages().send(player, "common.creative-blocked");
            default -> core.messages().send(player, "common.operation-failed");
        }
    }
}
