package net.lorletix.economy.market;

import java.math.BigDecimal;
import java.util.Locale;

import net.lorletix.economy.core.util.Items;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A watchlist entry: "tell me when something showing up matches".
 *
 * <p>Matching is loose: a material and/or a name fragment, plus an optional
 * price ceiling.
 */
public record WatchEntry(long id, String owner, String keyword, Material material,
                         BigDecimal maxPrice, long createdAt) {

    /** Whether {@code listing} is what this watch is waiting for. */
    public boolean matches(Listing listing) {
        if (listing == null) return false;
        // A null material means any material; the same holds for a null or blank keyword below.
        if (material != null && listing.item().getType() != material) return false;
        if (keyword != null && !keyword.isBlank()) {
            // Both sides are lower-cased with Locale.ROOT, so matching does not shift with the
            // server's default locale.
            String name = Items.name(listing.item()).toLowerCase(Locale.ROOT);
            if (!name.contains(keyword.toLowerCase(Locale.ROOT))) return false;
        }
        // A null, zero or negative ceiling means no price limit.
        if (maxPrice != null && maxPrice.signum() > 0) {
            // The buy-now price is used when there is one, otherwise the current price. An auction
            // at a 100 bid with a 6000 buy-now fails a 5000 ceiling.
            BigDecimal reference = listing.hasBuyNow() && listing.buyNowPrice() != null
                    ? listing.buyNowPrice()
                    : listing.currentPrice();
            // A price equal to the ceiling still matches.
            if (reference.compareTo(maxPrice) > 0) return false;
        }
        return true;
    }

    /** How to write this watch on a line: "Diamond \"sword\" <= 5000". */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (material != null) text.append(Items.pretty(material));
        if (keyword != null && !keyword.isBlank()) {
            if (!text.isEmpty()) text.append(' ');
            text.append('"').append(keyword).append('"');
        }
        // With neither material nor keyword the watch matches every listing, shown as "*".
        if (text.isEmpty()) text.append("*");
        if (maxPrice != null && maxPrice.signum() > 0) {
            text.append(" <= ").append(maxPrice.toPlainString());
        }
        return text.toString();
    }

    /** The icon shown for this watch: the chosen material, or a generic one. */
    public ItemStack icon() {
        return new ItemStack(material == null ? Material.PAPER : material, 1);
    }
}
