package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.economy.core.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;

/** Loads and stores the currencies defined in currencies.yml. */
public final class CurrencyRegistry {

    private final Logger logger;
    /**
     * LinkedHashMap keeps file order. The limit pruning and the primary() fallback both depend on
     * it.
     */
    private final Map<String, Currency> currencies = new LinkedHashMap<>();
    private String defaultId = "coins";
    /**
     * Zero or a negative value means no limit, because pruning requires limit > 0.
     */
    private int limit;

    /** Creates a registry that can report currency loading warnings. */
    public CurrencyRegistry(Logger logger) {
        this.logger = logger;
    }

    /** Sets how many currencies load keeps, a created default included; registered ones are not counted. */
    public void limit(int limit) {
        this.limit = limit;
    }

    /**
     * Loads currencies from the file. A missing file leaves a single fallback currency
     * with standard settings. The default currency always exists, even if it was not defined.
     */
    public void load(ConfigFile file, BigDecimal compactFrom) {
        currencies.clear();
        if (file == null) {
            defaultId = "coins";
            // fallback() takes its id from defaultId, so defaultId must be reset first.
            currencies.put("coins", fallback(compactFrom));
            logger.warning("currencies.yml is missing: falling back to a single currency named coins.");
            return;
        }

        // Lower-cased to match the lower-cased map keys.
        defaultId = file.getString("default", "coins").toLowerCase(Locale.ROOT);
        ConfigurationSection section = file.section("currencies");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys differing only in case share an id, and the later one replaces the earlier.
                String id = key.toLowerCase(Locale.ROOT);
                // The path uses the key as written in the file, not the lower-cased id.
                String path = "currencies." + key + ".";
                Currency currency = new Currency(
                        id,
                        file.getString(path + "display", id),
                        file.getString(path + "plural", file.getString(path + "display", id)),
                        file.getString(path + "symbol", ""),
                        file.getString(path + "color", "#FFD54F"),
                        file.getInt(path + "decimals", 2, 0, 8),
                        file.getDecimal(path + "starting-balance", BigDecimal.ZERO),
                        file.getDecimal(path + "max-balance", BigDecimal.ZERO),
                        file.getBool(path + "payable", true),
                        file.getBool(path + "baltop", true),
                        compactFrom);
                currencies.put(id, currency);
            }
        }

        // Added before pruning, so a created default counts toward the limit.
        if (!currencies.containsKey(defaultId)) {
            currencies.put(defaultId, fallback(compactFrom));
            logger.warning("The default currency '" + defaultId
                    + "' was not defined in currencies.yml: it has been created with the standard settings.");
        }

        // Over the limit: drop non-default currencies in file order until it fits.
        if (limit > 0 && currencies.size() > limit) {
            List<String> extra = new ArrayList<>(currencies.keySet());
            // The default is taken out of the removal list so it is never dropped.
            extra.remove(defaultId);
            // Example: limit 2 and currencies a, b, c with default c removes a and keeps b and c.
            for (String id : extra) {
                if (currencies.size() <= limit) break;
                currencies.remove(id);
            }
        }
    }

    /** Returns the standard currency used when no YAML currency can be loaded. */
    private Currency fallback(BigDecimal compactFrom) {
        // Uses the current defaultId, which is not always "coins".
        return new Currency(defaultId, "Coins", "Coins", "$", "#FFD54F", 2,
                BigDecimal.ZERO, BigDecimal.ZERO, true, true, compactFrom);
    }

    /** Registers an externally supplied currency unless its id is already taken. */
    public void register(Currency currency) {
        if (currency == null) return;
        // putIfAbsent lets YAML currencies keep their ids. Registered currencies are removed by
        // the next load.
        this.currencies.putIfAbsent(currency.id().toLowerCase(Locale.ROOT), currency);
    }

    /**
     * Resolves a currency. A null, blank, or unknown id falls back to the default.
     */
    public Currency get(String id) {
        if (id == null || id.isBlank()) return primary();
        Currency currency = currencies.get(id.toLowerCase(Locale.ROOT));
        return currency != null ? currency : primary();
    }

    /** Finds a currency without applying fallback behavior. */
    public Currency find(String id) {
        return id == null ? null : currencies.get(id.toLowerCase(Locale.ROOT));
    }

    /** Returns the configured default currency. */
    public Currency primary() {
        Currency currency = currencies.get(defaultId);
        // Throws NoSuchElementException when nothing is loaded. After load() the default always
        // exists.
        return currency != null ? currency : currencies.values().iterator().next();
    }

    /** Returns the default currency id. */
    public String defaultId() {
        return defaultId;
    }

    /** Returns all loaded currencies. */
    public Collection<Currency> all() {
        // A live view of the map, not a copy.
        return currencies.values();
    }

    /** Returns all loaded currency ids. */
    public List<String> ids() {
        return new ArrayList<>(currencies.keySet());
    }

    /** Returns the number of loaded currencies. */
    public int size() {
        return currencies.size();
    }
}
