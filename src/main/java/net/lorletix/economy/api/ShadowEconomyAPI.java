package net.lorletix.economy.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The public, versioned ShadowEconomy API. Soft-depend on ShadowEconomy and
 * fetch it through {@link ShadowEconomy#get()} — never reference the concrete
 * classes in the core package. Versioned by {@link #apiVersion()}.
 *
 * <p>Player inputs are UUIDs: use {@code player.getUniqueId()}.</p>
 */
public interface ShadowEconomyAPI {

    /** Plugin-stable identifier ("shadoweconomy"). */
    String id();

    /** The API generation. */
    int apiVersion();

    // --- economy ---------------------------------------------------------

    /** The default currency's id. */
    String defaultCurrency();

    /** Default-currency balance of the player (0 when none). */
    double balance(UUID player);

    /** Balance in a specific currency. */
    double balance(UUID player, String currency);

    /** Have at least {@code amount} in {@code currency}? */
    boolean has(UUID player, double amount, String currency);

    /** Withdraw; false when the player can't pay. {@code reason} is for the ledger. */
    boolean withdraw(UUID player, double amount, String currency, String reason);

    /** Deposit; false on invalid amount or failure. */
    boolean deposit(UUID player, double amount, String currency, String reason);

    /** Transfer from one player to another; false on invalid input or failure. */
    boolean transfer(UUID from, UUID to, double amount, String currency, String reason);

    // --- formatting ------------------------------------------------------

    /** Format an amount with the currency's own formatting. */
    String format(double amount, String currency);

    /** Format with explicit locale rules; by default the locale is ignored. */
    default String format(double amount, String currency, Locale locale) {
        // Ignores the locale and uses the currency's own formatting. ShadowEconomyProvider
        // overrides this so the locale is honoured, and falls back to the JVM default when it is
        // null.
        return format(amount, currency);
    }

    // --- shop (item pricing + payouts) -----------------------------------

    /** The shop's sell price per unit. */
    double sellPrice(ItemStack item);

    /** Total shop sell value of the stack — {@code sellPrice × amount}. */
    double sellValue(ItemStack item);

    /** Shop buy price per unit. */
    double buyPrice(ItemStack item);

    /** Pay {@code player} the shop value of {@code item}; returns the paid amount (0 on failure). */
    double sellFor(UUID player, ItemStack item, String reason);

    // --- assets -----------------------------------------------------------

    /** Current price of a finance asset (0 when unknown or finance disabled). */
    double assetPrice(String assetId);

    /** The player's portfolio as {@code assetId → units held} (empty when none / finance off). */
    Map<String, Double> holdings(UUID player);

    /** The player's net worth: default-currency balance + portfolio value. */
    double netWorth(UUID player);

    // --- currencies --------------------------------------------------------

    /** All registered currency ids. */
    List<String> currencies();

    /** A currency's configured display name. */
    String currencyDisplay(String currency);

    /** A currency's symbol. */
    String currencySymbol(String currency);

    // --- tokens ------------------------------------------------------------

    /** Every registered token id. */
    List<String> tokens();

    /** A token's display name. */
    String tokenDisplay(String tokenId);

    /** Is this item a real (non-counterfeit) ShadowEconomy token? */
    boolean isToken(ItemStack item);

    /** The token an item is, or null. */
    String tokenId(ItemStack item);

    /** An item token's value (0 when tokens are disabled). */
    double tokenValue(ItemStack item);

    /**
     * Create an item token at the token's <b>default face value</b>. Returns
     * null when the token id is unknown or the token is not physical (use
     * {@link #mintTokens} for those). Serialized tokens get a fresh serial
     * automatically; the item is NOT given to anyone — the caller hands it out.
     */
    ItemStack createToken(String tokenId, int amount);

    /**
     * Create an item token at an explicit face value. Returns null when the
     * token is unknown, not physical, or the value is not positive. Serialized
     * tokens reserve a fresh serial and always yield a single item.
     */
    ItemStack createToken(String tokenId, double value, int amount);

    // --- token redemption -------------------------------------------------

    /** Redeem an item token into the player's balance. Returns the credited amount (0 on failure). */
    double redeemToken(Player player, ItemStack item);

    /** Credit {@code player} with {@code amount} of {@code tokenId}. */
    boolean mintTokens(UUID player, String tokenId, double amount);

    /** The player's balance of a token. */
    double tokenBalance(UUID player, String tokenId);

    // --- market ------------------------------------------------------------

    /** The player→player market's price suggestion for an item (0 when none). */
    double marketPrice(ItemStack item);

    /** Number of active market listings. */
    int activeListings();
}
