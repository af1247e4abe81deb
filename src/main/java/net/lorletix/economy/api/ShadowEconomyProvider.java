/*
 * Adapts the plugin's core services to the public API. Each method turns UUIDs into their string
 * form as account ids, turns incoming doubles into BigDecimal with BigDecimal.valueOf, and turns
 * BigDecimal results back into double. Optional subsystems (shop, finance, tokens, market) are
 * fetched from the core on every call, and when one is null the method returns 0, false, null or
 * an empty collection instead of failing. Calls that write to the ledger substitute "api" when the
 * caller gives no reason.
 */
package net.lorletix.economy.api;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.economy.TxType;

/** Bukkit-backed {@link ShadowEconomyAPI} bound to the loaded core. */
public final class ShadowEconomyProvider implements ShadowEconomyAPI {

    /**
     * Every method asks this core for its subsystem on each call, so each null check sees whatever
     * the core returns at that moment.
     */
    private final EconomyCore core;

    public ShadowEconomyProvider(EconomyCore core) {
        this.core = core;
    }

    private static final int API_VERSION = 2;

    @Override public String id() { return "shadoweconomy"; }
    @Override public int apiVersion() { return API_VERSION; }

    @Override public String defaultCurrency() { return core.currencies().defaultId(); }

    @Override public double balance(UUID player) {
        return balance(player, defaultCurrency());
    }

    /**
     * The currency string goes through the registry and the ledger is queried with the id that
     * get() returns, not the caller's raw string.
     */
    @Override public double balance(UUID player, String currency) {
        if (player == null) return 0;
        return core.economy().balance(player.toString(), core.currencies().get(currency).id()).doubleValue();
    }

    @Override public boolean has(UUID player, double amount, String currency) {
        if (player == null) return false;
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
        // the long binary expansion that new BigDecimal(0.1) gives.
        return core.economy().has(player.toString(), core.currencies().get(currency).id(),
                BigDecimal.valueOf(amount));
    }

    @Override public boolean withdraw(UUID player, double amount, String currency, String reason) {
        // Zero and negative amounts are refused before the ledger is touched, so withdraw(p, -5,
        // ...) returns false; for other calls only the ledger result's ok() survives.
        if (player == null || amount <= 0) return false;
        return core.economy().withdraw(player.toString(), core.currencies().get(currency).id(),
                BigDecimal.valueOf(amount), TxType.WITHDRAW, reason == null ? "api" : reason).ok();
    }

    @Override public boolean deposit(UUID player, double amount, String currency, String reason) {
        if (player == null || amount <= 0) return false;
        return core.economy().deposit(player.toString(), core.currencies().get(currency).id(),
                BigDecimal.valueOf(amount), TxType.DEPOSIT, reason == null ? "api" : reason).ok();
    }

    @Override public boolean transfer(UUID from, UUID to, double amount, String currency, String reason) {
        // Both UUIDs must be present; the second BigDecimal argument is fixed at zero and the
        // entry is typed TxType.PAY.
        if (from == null || to == null || amount <= 0) return false;
        return core.economy().transfer(from.toString(), to.toString(),
                core.currencies().get(currency).id(), BigDecimal.valueOf(amount), BigDecimal.ZERO,
                TxType.PAY, reason == null ? "api" : reason).ok();
    }

    @Override public String format(double amount, String currency) {
        return core.currencies().get(currency).format(BigDecimal.valueOf(amount), Locale.getDefault());
    }

    /**
     * Overrides the interface default so an explicit locale reaches the currency formatter; a null
     * locale falls back to the JVM default, as the two-argument form does.
     */
    @Override public String format(double amount, String currency, Locale locale) {
        return core.currencies().get(currency).format(BigDecimal.valueOf(amount),
                locale == null ? Locale.getDefault() : locale);
    }

    @Override public double sellPrice(org.bukkit.inventory.ItemStack item) {
        if (core.shop() == null || item == null) return 0;
        BigDecimal p = core.shop().sellPriceOf(item);
        return p == null ? 0 : p.doubleValue();
    }

    @Override public double sellValue(org.bukkit.inventory.ItemStack item) {
        if (item == null) return 0;
        // Built on sellPrice, so a disabled shop or an unpriced item yields 0; a unit price of 2.5
        // on a stack of 16 gives 40.0, multiplied in double.
        return sellPrice(item) * item.getAmount();
    }

    @Override public double buyPrice(org.bukkit.inventory.ItemStack item) {
        if (core.shop() == null || item == null) return 0;
        BigDecimal p = core.shop().buyPriceOf(item);
        return p == null ? 0 : p.doubleValue();
    }

    /**
     * The shop performs the whole sale; a null payout is reported as 0, which looks the same as a
     * sale worth nothing.
     */
    @Override public double sellFor(UUID player, org.bukkit.inventory.ItemStack item, String reason) {
        if (core.shop() == null || player == null || item == null) return 0;
        BigDecimal paid = core.shop().sellExternally(player, item, reason == null ? "api" : reason);
        return paid == null ? 0 : paid.doubleValue();
    }

    @Override public double assetPrice(String assetId) {
        if (core.finance() == null || assetId == null) return 0;
        net.lorletix.economy.finance.Asset asset = core.finance().asset(assetId);
        return asset == null ? 0 : asset.price().doubleValue();
    }

    @Override public Map<String, Double> holdings(UUID player) {
        // A fresh HashMap comes back in every case, so callers may change it freely.
        java.util.HashMap<String, Double> out = new java.util.HashMap<>();
        if (core.finance() == null || player == null) return out;
        core.finance().holdings(player.toString()).forEach((k, v) -> out.put(k, v.doubleValue()));
        return out;
    }

    @Override public double netWorth(UUID player) {
        if (player == null) return 0;
        // Sums in BigDecimal and converts once: a balance of 100 plus a portfolio of 250.5 gives
        // 350.5; with finance off only the balance counts.
        java.math.BigDecimal worth = core.economy().balance(player.toString(), defaultCurrency());
        if (core.finance() != null) worth = worth.add(core.finance().portfolioValue(player.toString()));
        return worth.doubleValue();
    }

    @Override public java.util.List<String> currencies() {
        return core.currencies().ids();
    }

    @Override public String currencyDisplay(String currency) {
        return core.currencies().get(currency).display();
    }

    @Override public String currencySymbol(String currency) {
        return core.currencies().get(currency).symbol();
    }

    @Override public java.util.List<String> tokens() {
        return core.tokens() == null ? java.util.List.of() : core.tokens().registry().ids();
    }

    @Override public String tokenDisplay(String tokenId) {
        net.lorletix.economy.token.Token t = token(tokenId);
        return t == null ? null : t.display();
    }

    @Override public boolean isToken(org.bukkit.inventory.ItemStack item) {
        return core.tokens() != null && core.tokens().items().genuine(item);
    }

    @Override public String tokenId(org.bukkit.inventory.ItemStack item) {
        return core.tokens() == null ? null : core.tokens().items().idOf(item);
    }

    @Override public double tokenValue(org.bukkit.inventory.ItemStack item) {
        return core.tokens() == null ? 0
                : core.tokens().worth(item).doubleValue();
    }

    /**
     * Reads the token's default face value, then hands off to the overload below, which repeats
     * the lookup and applies the physical, value and serial checks.
     */
    @Override public org.bukkit.inventory.ItemStack createToken(String tokenId, int amount) {
        net.lorletix.economy.token.Token t = token(tokenId);
        if (t == null) return null;
        return createToken(tokenId, t.value().doubleValue(), amount);
    }

    @Override public org.bukkit.inventory.ItemStack createToken(String tokenId, double value, int amount) {
        net.lorletix.economy.token.Token t = token(tokenId);
        if (t == null || !t.physical()) return null;
        BigDecimal face = BigDecimal.valueOf(value);
        // signum rejects zero and negative face values, so a value of 0 or -2 returns null.
        if (face.signum() <= 0) return null;
        // A serialized token reserves its serial first and forces the stack size to 1, so
        // createToken(id, 5.0, 10) yields a single item; other tokens pass no serial and use the
        // amount as given.
        String serial = t.serialized() ? core.tokens().reserveSerial(t, face, null) : null;
        return core.tokens().items().create(t, face, t.serialized() ? 1 : amount, serial);
    }

    @Override public double redeemToken(org.bukkit.entity.Player player,
                                        org.bukkit.inventory.ItemStack item) {
        // The item itself is not checked here; redeem decides, and a failed result maps to 0.
        if (core.tokens() == null || player == null) return 0;
        net.lorletix.economy.token.TokenService.Result r = core.tokens().redeem(player, item);
        return r.ok() ? r.amount().doubleValue() : 0;
    }

    @Override public boolean mintTokens(UUID player, String tokenId, double amount) {
        net.lorletix.economy.token.Token t = token(tokenId);
        if (t == null || player == null || amount <= 0) return false;
        // The console sender is passed as the actor; token() has already returned null if the
        // token service was off.
        return core.tokens()
                .mintBalance(org.bukkit.Bukkit.getConsoleSender(), t, player.toString(),
                        BigDecimal.valueOf(amount)).ok();
    }

    @Override public double tokenBalance(UUID player, String tokenId) {
        net.lorletix.economy.token.Token t = token(tokenId);
        if (t == null || player == null) return 0;
        return core.tokens().balance(player.toString(), t).doubleValue();
    }

    /**
     * Guard for a disabled token service: a non-null result means core.tokens() was non-null,
     * which later calls such as reserveSerial and balance depend on.
     */
    private net.lorletix.economy.token.Token token(String id) {
        return core.tokens() == null ? null : core.tokens().token(id);
    }

    @Override public double marketPrice(org.bukkit.inventory.ItemStack item) {
        if (core.market() == null || item == null) return 0;
        net.lorletix.economy.market.MarketService.PriceHint hint = core.market().priceHint(item);
        // The hint is used directly; only a null suggestion maps to 0.
        return hint.suggestion() == null ? 0 : hint.suggestion().doubleValue();
    }

    @Override public int activeListings() {
        return core.market() == null ? 0 : core.market().activeCount();
    }
}
