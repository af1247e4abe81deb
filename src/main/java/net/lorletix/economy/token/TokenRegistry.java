/*
 * Builds the set of token definitions from the "tokens.list" section of a config file, keyed by
 * lowercased id in config order. load clears and rebuilds the map, so each call replaces the
 * previous set entirely. read validates one entry and turns it into a Token, and any token without
 * a backing currency is also registered as its own currency with the core. get lowercases its
 * argument to match the stored keys.
 */
package net.lorletix.economy.token;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The live set of defined tokens, loaded from tokens.yml.
 *
 * <p>An empty registry is a normal state: every lookup just finds nothing. Tokens that are not
 * backed by an existing currency get their own currency registered here.</p>
 */
public final class TokenRegistry {

    private final EconomyCore core;
    /**
     * Keys are lowercased ids, so entries "Gold" and "gold" collide and the later one in the
     * section replaces the earlier.
     */
    private final Map<String, Token> tokens = new LinkedHashMap<>();

    public TokenRegistry(EconomyCore core) {
        this.core = core;
    }

    /** (Re)read every token. A malformed entry is reported and skipped so one typo cannot cost the rest. */
    public void load(ConfigFile cfg) {
        // Cleared before the null checks so a missing file or section leaves the registry empty
        // instead of holding tokens from the last load.
        tokens.clear();
        if (cfg == null) {
            return;
        }
        ConfigurationSection list = cfg.section("tokens.list");
        if (list == null) {
            return;
        }
        for (String raw : list.getKeys(false)) {
            String id = raw.toLowerCase(Locale.ROOT);
            // Built from raw, not id, so the path keeps the key's case as written in the section.
            String p = "tokens.list." + raw + ".";
            try {
                Token t = read(cfg, id, p);
                if (t == null) {
                    continue;
                }
                tokens.put(id, t);

                // Backed tokens reuse the currency that read already confirmed exists; only
                // unbacked ones need a currency of their own.
                if (!t.backed()) {
                    registerCurrency(t);
                }
            } catch (Exception e) {
                cfg.report(p, e.getMessage(), "a valid token definition");
            }
        }
    }

    /** Turn one config section into a token. Returns null if its backing currency does not exist. */
    private Token read(ConfigFile c, String id, String p) {
        String currency = c.getString(p + "currency", "none");
        // The default "none", the word "null" and a blank value all mean the token has no backing
        // currency.
        if (currency != null && (currency.isBlank() || currency.equalsIgnoreCase("none")
                || currency.equalsIgnoreCase("null"))) {
            currency = null;
        }

        // A named currency that is missing, say "coins", is reported and read returns null, so
        // load skips the entry without adding it.
        if (currency != null && core.currencies().find(currency) == null) {
            c.report(p + "currency", currency, "a currency that exists in currencies.yml");
            return null;
        }

        Material mat = c.getMaterial(p + "item.material", Material.PAPER);
        boolean serialized = c.getBool(p + "serialized", false);
        // Clamped to 0..99, where 0 means TokenService.build falls back to the material's own
        // stack size; serialized tokens are forced to 1 so each voucher is its own item.
        int maxStack = c.getInt(p + "item.max-stack", 0, 0, 99);
        if (serialized) {
            maxStack = 1;
        }

        // Decimals default to 0 for unbacked tokens and 2 for backed ones, clamped to 0..8.
        return new Token(
                id,
                c.getString(p + "display", id),
                c.getString(p + "symbol", ""),
                c.getString(p + "color", "#FFD54F"),
                currency,
                c.getDecimal(p + "value", BigDecimal.ZERO),
                c.getDecimal(p + "starting-balance", BigDecimal.ZERO),
                c.getDecimal(p + "max-supply", BigDecimal.ZERO),
                c.getInt(p + "decimals", currency == null ? 0 : 2, 0, 8),
                c.getBool(p + "physical", true),
                serialized,
                c.getBool(p + "payable", true),
                c.getBool(p + "baltop", false),
                c.getBool(p + "redeem-on-right-click", true),
                c.getBool(p + "confirm-redeem", false),
                c.getString(p + "mint-permission", ""),
                c.getStringList(p + "redeem-commands"),
                mat,
                c.getString(p + "item.item-model", ""),
                c.getInt(p + "item.custom-model-data", 0, 0, 99999999),
                c.getString(p + "item.name", null),
                c.getStringList(p + "item.lore"),
                c.getBool(p + "item.glow", true),
                maxStack);
    }

    /** Register a token's own balance as a standalone currency in the registry. */
    private void registerCurrency(Token t) {
        // The currency id equals the token id, which TokenService.currencyOf relies on to find the
        // balance of an unbacked token.
        Currency cur = new Currency(t.id(), t.display(), t.display(), t.symbol(), t.color(),
                t.decimals(), t.startingBalance(), BigDecimal.ZERO, t.payable(), t.inBaltop(),
                core.settings().compactFrom());
        core.currencies().register(cur);
    }

    public Token get(String id) {
        if (id == null) {
            return null;
        }
        return tokens.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Token> all() {
        // A live view of the map, so it reflects later loads and should not be modified by
        // callers.
        return tokens.values();
    }

    public List<String> ids() {
        // A copy, unlike all(), so callers may change it freely.
        return new ArrayList<>(tokens.keySet());
    }

    public int size() {
        return tokens.size();
    }
}
