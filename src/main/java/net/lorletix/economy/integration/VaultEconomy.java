/*
 * Adapts Vault's Economy calls onto the plugin's economy core, always against the default
 * currency. Every player or name argument is first turned into an owner id string; `OfflinePlayer`
 * arguments use their UUID, and names go through a three-step lookup. Deposits and withdrawals
 * pass through `move`, which screens negative and zero amounts, converts the double to
 * `BigDecimal` and hands the core's `TxResult` to `response` for translation. Balances and
 * messages are read back from the core on each call, so nothing here caches amounts.
 */
package net.lorletix.economy.integration;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy, routed to the default currency. One global balance: world arguments are
 * ignored. Named-bank methods are not supported (the bank module is per-player savings).
 */
public final class VaultEconomy implements Economy {

    /**
     * The only state; every call reaches currencies, accounts and the ledger through it.
     */
    private final EconomyCore core;

    public VaultEconomy(EconomyCore core) {
        this.core = core;
    }

    /** Looked up per call, because currencies can reload. */
    private Currency currency() {
        return core.currencies().get(core.currencies().defaultId());
    }

    private static String owner(OfflinePlayer player) {
        // The UUID string is the owner key, the same form the name overload yields for cached
        // players, so both overloads reach one account.
        return player.getUniqueId().toString();
    }

    /** A known player name, else a stable synthetic account for towns, factions and the like. */
    private String owner(String name) {
        // Order matters: a name the accounts store already knows wins, so names recorded by
        // `createPlayerAccount` resolve without the server cache. Only then is Bukkit's
        // offline-player cache asked (null when not cached), and only after that is a synthetic id
        // built.
        Account known = core.accounts().findByName(name);
        if (known != null) {
            return known.owner();
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null ? owner(cached) : Ids.synthetic("vault", name);
    }

    private double balance(String owner) {
        // The `BigDecimal` balance is narrowed to double for Vault, so digits beyond double
        // precision are lost.
        return core.economy().balance(owner, currency().id()).doubleValue();
    }

    private boolean covers(String owner, double amount) {
        // `BigDecimal.valueOf` goes through `Double.toString`, so 0.1 arrives as exactly 0.1
        // rather than its longer binary expansion.
        return core.economy().has(owner, currency().id(), BigDecimal.valueOf(amount));
    }

    private EconomyResponse move(String owner, double amount, boolean deposit) {
        // Negative amounts fail before the core is called, reporting nothing moved and the current
        // balance.
        if (amount < 0) {
            return new EconomyResponse(0, balance(owner), ResponseType.FAILURE,
                    "Cannot " + (deposit ? "deposit" : "withdraw") + " negative funds");
        }
        // A zero amount succeeds without calling the core, so no transaction is issued for it.
        if (amount == 0) {
            return new EconomyResponse(0, balance(owner), ResponseType.SUCCESS, null);
        }
        BigDecimal value = BigDecimal.valueOf(amount);
        // The flag only picks the core call; both directions use the same converted value and the
        // "vault" tag.
        return response(owner, amount, deposit
                ? core.economy().deposit(owner, currency().id(), value, TxType.DEPOSIT, "vault")
                : core.economy().withdraw(owner, currency().id(), value, TxType.WITHDRAW, "vault"));
    }

    /** TxResult to Vault: only OK succeeds; the balance reported on failure is the real one. */
    private EconomyResponse response(String owner, double amount, TxResult result) {
        return switch (result.status()) {
            // The amount reported is the requested double; the balance is the one the core
            // returns.
            case OK -> new EconomyResponse(amount, result.newBalance().doubleValue(), ResponseType.SUCCESS, null);
            // The balance is reread from the core, and the missing amount is shown through
            // `format`, so it uses the default currency and JVM locale.
            case INSUFFICIENT -> new EconomyResponse(0, balance(owner), ResponseType.FAILURE,
                    "Insufficient funds: missing " + format(result.missing().doubleValue()));
            // Unlike the other failures, the balance here comes from the result rather than a
            // fresh read.
            case LIMIT -> new EconomyResponse(0, result.newBalance().doubleValue(), ResponseType.FAILURE,
                    "Balance limit reached");
            // Every other status ends here; the core's error text is used when present.
            default -> new EconomyResponse(0, balance(owner), ResponseType.FAILURE,
                    result.error() == null ? "Transaction failed" : result.error());
        };
    }

    private static EconomyResponse noBanks() {
        // Reports zero for both amount and balance, matching `hasBankSupport` returning false.
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "ShadowEconomy does not support Vault banks");
    }

    /**
     * Follows the owning plugin's enabled state, so Vault sees the economy as gone once the plugin
     * is disabled.
     */
    @Override public boolean isEnabled() { return core.plugin().isEnabled(); }

    @Override public String getName() { return "ShadowEconomy"; }

    @Override public boolean hasBankSupport() { return false; }

    /**
     * Read from the current default currency, so it can change after a reload.
     */
    @Override public int fractionalDigits() { return currency().decimals(); }

    @Override public String format(double amount) {
        // Always uses the JVM default locale, never a player's.
        return core.economy().format(BigDecimal.valueOf(amount), currency().id(), Locale.getDefault());
    }

    @Override public String currencyNamePlural() { return currency().plural(); }

    @Override public String currencyNameSingular() { return currency().display(); }

    /**
     * Only looks the account up; nothing is created, unlike `createPlayerAccount`.
     */
    @Override public boolean hasAccount(OfflinePlayer player) { return core.accounts().find(owner(player)) != null; }

    @Override public boolean hasAccount(OfflinePlayer player, String world) { return hasAccount(player); }

    /**
     * The name resolves as it does for balances, so an unknown name is checked under its synthetic
     * id.
     */
    @Override public boolean hasAccount(String name) { return core.accounts().find(owner(name)) != null; }

    @Override public boolean hasAccount(String name, String world) { return hasAccount(name); }

    @Override public double getBalance(OfflinePlayer player) { return balance(owner(player)); }

    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    @Override public double getBalance(String name) { return balance(owner(name)); }

    @Override public double getBalance(String name, String world) { return getBalance(name); }

    @Override public boolean has(OfflinePlayer player, double amount) { return covers(owner(player), amount); }

    @Override public boolean has(OfflinePlayer player, String world, double amount) { return has(player, amount); }

    @Override public boolean has(String name, double amount) { return covers(owner(name), amount); }

    @Override public boolean has(String name, String world, double amount) { return has(name, amount); }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return move(owner(player), amount, false);
    }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override public EconomyResponse withdrawPlayer(String name, double amount) { return move(owner(name), amount, false); }

    @Override public EconomyResponse withdrawPlayer(String name, String world, double amount) {
        return withdrawPlayer(name, amount);
    }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return move(owner(player), amount, true);
    }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
        return depositPlayer(player, amount);
    }

    @Override public EconomyResponse depositPlayer(String name, double amount) { return move(owner(name), amount, true); }

    @Override public EconomyResponse depositPlayer(String name, String world, double amount) {
        return depositPlayer(name, amount);
    }

    /** Records the name with the account, so the String overloads find the player later. */
    @Override public boolean createPlayerAccount(OfflinePlayer player) {
        // The core call's result is ignored; true is returned whatever happens.
        core.accounts().account(player);
        return true;
    }

    @Override public boolean createPlayerAccount(OfflinePlayer player, String world) { return createPlayerAccount(player); }

    @Override public boolean createPlayerAccount(String name) {
        // The account is created under whatever `owner(name)` resolves to, synthetic ids included.
        core.accounts().account(owner(name));
        return true;
    }

    @Override public boolean createPlayerAccount(String name, String world) { return createPlayerAccount(name); }

    @Override public EconomyResponse createBank(String name, String player) { return noBanks(); }

    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBanks(); }

    @Override public EconomyResponse deleteBank(String name) { return noBanks(); }

    @Override public EconomyResponse bankBalance(String name) { return noBanks(); }

    @Override public EconomyResponse bankHas(String name, double amount) { return noBanks(); }

    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBanks(); }

    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBanks(); }

    @Override public EconomyResponse isBankOwner(String name, String player) { return noBanks(); }

    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBanks(); }

    @Override public EconomyResponse isBankMember(String name, String player) { return noBanks(); }

    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBanks(); }

    /**
     * An empty immutable list, consistent with every bank call answering `NOT_IMPLEMENTED`.
     */
    @Override public List<String> getBanks() { return List.of(); }
}
