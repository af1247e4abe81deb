/*
 * Builds the item stack that stands for one market listing: a copy of the listed item, renamed
 * with its name, total amount and id, with lore assembled from message templates. Auctions get the
 * current price, bid count, top bidder and next minimum bid, plus a buy-now line when one is set,
 * and the icon glows. Other listings show the total and unit price. After the shared seller, time
 * and amount lines come the bundle contents or the item's own detail lines, a leading note if the
 * viewer tops the auction, and a closing hint chosen by the mine flag and bid count.
 */
package net.lorletix.economy.market.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.market.Listing;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** How a market listing appears in any list: the real item, enriched. */
final class ListingIcon {

    private ListingIcon() {
    }

    /**
     * viewer supplies the locale and the identity for the leading check; mine switches the closing
     * hint to the seller's variant.
     */
    static ItemStack build(EconomyCore core, Player viewer,
                           Listing listing, boolean mine) {
        Currency currency = core.currencies().get(listing.currency());
        Locale locale = core.messages().locale(viewer);
        boolean auction = listing.kind() == Listing.Kind.AUCTION;
        String owner = viewer.getUniqueId().toString();
        // The leading query runs only for auctions, because the && skips it otherwise.
        boolean leading = auction && core.market().leading(listing, owner);

        List<Component> lore = new ArrayList<>();
        // The blank first line separates the item name from the price block.
        lore.add(Component.empty());
        if (auction) {
            lore.addAll(core.messages().renderLines(viewer, "market.icon.auction",
                    "price", currency.format(listing.currentPrice(), locale),
                    "bids", String.valueOf(listing.bidCount()),
                    "bidder", listing.bidderName() == null
                            ? core.messages().plain(core.messages().render(
                            viewer, "market.no-bids")) : listing.bidderName(),
                    "next", currency.format(
                            core.market().minimumBid(listing), locale)));
            // The buy-now line needs a non-null, strictly positive price; null, zero or negative
            // prices omit it.
            if (listing.binPrice() != null && listing.binPrice().signum() > 0) {
                lore.addAll(core.messages().renderLines(viewer, "market.icon.buynow",
                        "price", currency.format(listing.binPrice(), locale)));
            }
        } else {
            lore.addAll(core.messages().renderLines(viewer, "market.icon.bin",
                    "price", currency.format(listing.price(), locale),
                    "unit", currency.format(listing.unitPrice(), locale)));
        }
        // A missing seller name shows as "?".
        lore.addAll(core.messages().renderLines(viewer, "market.icon.common",
                "seller", listing.sellerName() == null ? "?" : listing.sellerName(),
                "time", core.market().timeLeft(listing),
                "amount", String.valueOf(listing.totalItems())));

        // Up to six lines describing the item itself.
        List<String> details = Items.describe(listing.item(), 6);
        // Bundles list their stacks instead of the item details, even though the details have
        // already been computed.
        if (listing.bundle()) {
            lore.add(Component.empty());
            lore.addAll(core.messages().renderLines(viewer, "market.icon.bundle",
                    "count", String.valueOf(listing.bundleItems().size())));
            int shown = 0;
            for (ItemStack stack : listing.bundleItems()) {
                // shown is compared before it increments, so the sixth stack prints "..." and
                // stops. Seven stacks give five lines plus "...", while exactly five stacks give
                // no ellipsis.
                if (shown++ >= 5) {
                    lore.add(core.messages().parse("<dark_gray>..."));
                    break;
                }
                lore.add(core.messages().parse("<dark_gray> - "
                                + "<white><n>x</white> <gray><i>", "n",
                        String.valueOf(stack.getAmount()), "i", Items.name(stack)));
            }
        } else if (!details.isEmpty()) {
            lore.add(Component.empty());
            for (String line : details) {
                lore.add(core.messages().parse("<dark_gray> <line>", "line", line));
            }
        }
        // Adds the viewer's own maximum bid when they currently lead the auction.
        if (leading) {
            lore.add(Component.empty());
            lore.addAll(core.messages().renderLines(viewer,
                    "market.icon.leading", "max",
                    currency.format(core.market().myMaximum(listing, owner), locale)));
        }
        lore.add(Component.empty());
        // A seller whose listing has bids gets the locked variant of the hint.
        if (mine) {
            lore.addAll(core.messages().renderLines(viewer,
                    listing.bidCount() > 0 ? "market.icon.mine-locked" : "market.icon.mine"));
        } else {
            lore.addAll(core.messages().renderLines(viewer, "market.icon.open"));
        }

        // The stack amount is clamped to 1..64 for display: an amount of 200 shows 64, and 0 shows
        // 1. The name carries the real total.
        return ItemBuilder.copy(listing.item())
                .amount(Math.max(1, Math.min(64, listing.amount())))
                .name(core.messages().render(viewer, "market.entry.name",
                        "item", Items.name(listing.item()),
                        "amount", String.valueOf(listing.totalItems()),
                        "id", String.valueOf(listing.id())))
                .lore(lore)
                .glow(auction)
                .build();
    }
}
