package net.lorletix.economy.shop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.util.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Parsed view of {@code shop.yml}: categories, the entries they hold and the
 * indexes used to look them up.
 *
 * <p>An entry built from an encoded {@code item:} is matched with
 * {@code ItemStack.isSimilar}. Any other entry, with {@code require-pristine: true},
 * only matches a stack that carries no display name, lore, enchantment,
 * custom model data or damage, so a renamed or enchanted item is not traded
 * at the price of its plain material.
 */
public final class ShopCatalog {

    private final Logger logger;

    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    private final Map<String, ShopEntry> byId = new LinkedHashMap<>();
    /** Material → entries of that material, custom entries first. */
    private final Map<Material, List<ShopEntry>> byMaterial = new EnumMap<>(Material.class);
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);

    private boolean requirePristine = true;
    private double minMarginPercent = 20.0;
    private String defaultCurrency = "coins";
    /** Raw config key of the category being parsed, used in error report paths. */
    private String categoryKey;

    public ShopCatalog(Logger logger) {
        this.logger = logger;
    }

    /**
     * Rebuilds every index from scratch, so a reload drops entries removed from the file. With a
     * null file the catalog ends up empty with the fallback currency, and the pristine and margin
     * settings keep their previous values.
     */
    public void load(ConfigFile file, String fallbackCurrency) {
        categories.clear();
        byId.clear();
        byMaterial.clear();
        blacklist.clear();
        defaultCurrency = fallbackCurrency;

        if (file == null) {
            logger.warning("shop.yml is missing: the shop will be empty.");
            return;
        }

        requirePristine = file.getBool("settings.require-pristine", true);
        minMarginPercent = file.getDouble("settings.min-margin-percent", 20.0);

        for (String name : file.getStringList("settings.blacklist")) {
            // Names are trimmed and upper-cased before matching. An unknown name is reported and
            // skipped, and the rest of the load carries on.
            Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (m == null) {
                file.report("settings.blacklist", name, "a valid material name");
                continue;
            }
            blacklist.add(m);
        }

        ConfigurationSection categoriesSection = file.section("categories");
        if (categoriesSection == null) {
            logger.warning("shop.yml has no categories section: the shop will be empty.");
            return;
        }

        for (String key : categoriesSection.getKeys(false)) {
            String path = "categories." + key + ".";
            categoryKey = key;
            // The category id is lower-cased so category(String) can look it up
            // case-insensitively. Config paths still use the raw key, which is also the display
            // fallback.
            ShopCategory category = new ShopCategory(key.toLowerCase(Locale.ROOT),
                    file.getString(path + "display", key),
                    file.getMaterial(path + "icon", Material.CHEST),
                    file.getInt(path + "slot", -1),
                    file.getStringList(path + "description"),
                    file.getString(path + "permission", null));

            // The index counts every map, including those that fail to parse, so a generated id
            // stays tied to the item's position in the file.
            List<Map<?, ?>> items = file.raw().getMapList(path + "items");
            int index = 0;
            for (Map<?, ?> raw : items) {
                ShopEntry entry = parse(file, category, raw, index++);
                if (entry == null) {
                    continue;
                }
                category.add(entry);
                // A later entry with the same id replaces the earlier one here, but both stay in
                // their category and in byMaterial.
                byId.put(entry.id(), entry);
                byMaterial.computeIfAbsent(entry.material(), m -> new ArrayList<>()).add(entry);
            }
            // Keys that differ only in case share one id, so the later category replaces the
            // earlier one in this map.
            categories.put(category.id(), category);
        }

        // Most specific first: custom entries must win over the plain fallback
        // so an enchanted bow sells as the enchanted bow, not as a normal one.
        for (List<ShopEntry> list : byMaterial.values()) {
            // The sort is stable, so within the custom entries and within the plain ones, file
            // order decides which match wins.
            list.sort((a, b) -> Boolean.compare(b.custom(), a.custom()));
        }
    }

    private ShopEntry parse(ConfigFile file, ShopCategory category, Map<?, ?> raw, int index) {
        // Without an id, the entry is named after its category and position. For example, index 2
        // of category "ores" becomes "ores-2". Explicit ids are lower-cased so entry(String) finds
        // them case-insensitively.
        String id = raw.get("id") == null
                ? category.id() + "-" + index
                : String.valueOf(raw.get("id")).toLowerCase(Locale.ROOT);

        ItemStack template = null;
        Object encoded = raw.get("item");
        if (encoded != null) {
            template = Items.decode(String.valueOf(encoded));
        }
        // Fall back to the material when there is no encoded item or it fails to decode
        if (template == null) {
            Object material = raw.get("material");
            Material m = material == null ? null : Material.matchMaterial(String.valueOf(material).toUpperCase(Locale.ROOT));
            if (m == null) {
                file.report("categories." + categoryKey + ".items[" + index + "].material",
                        material, "a valid material name");
                return null;
            }
            template = new ItemStack(m, 1);
        }
        // Forces the template to a single item, whatever amount the encoded stack carried.
        template.setAmount(1);

        // A missing or unparseable price becomes zero, which leaves the entry buy-only or
        // sell-only.
        BigDecimal buy = decimal(raw.get("buy"));
        BigDecimal sell = decimal(raw.get("sell"));

        // Cap the sell price below the buy price by the configured margin, so
        // buying and reselling the same item cannot turn a profit.
        if (buy.signum() > 0 && sell.signum() > 0) {
            // Example: buy 100 with a 20% margin gives a ceiling of 100 × 0.8 = 80, so a sell
            // price of 90 becomes 80. A margin of 100 or more puts the ceiling at zero or below,
            // and every positive sell price is capped there.
            BigDecimal ceiling = buy.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(minMarginPercent).movePointLeft(2)));
            if (sell.compareTo(ceiling) > 0) {
                logger.warning("shop.yml: '" + id + "' pays " + sell + " and costs " + buy
                        + ", which is a money printer. The sell price has been capped at " + ceiling + ".");
                sell = ceiling;
            }
        }

        // Dynamic pricing defaults to on. An absent slot becomes -1, and absent limits become 0.
        return new ShopEntry(id, category.id(), template, buy, sell,
                string(raw.get("currency"), defaultCurrency),
                bool(raw.get("dynamic"), true),
                integer(raw.get("limit-buy-per-day")),
                integer(raw.get("limit-sell-per-day")),
                string(raw.get("permission"), null),
                raw.get("slot") == null ? -1 : integer(raw.get("slot")),
                strings(raw.get("lore")));
    }

    private static BigDecimal decimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            // A comma is read as the decimal point, so "2,5" parses as 2.5.
            return new BigDecimal(String.valueOf(value).replace(",", "."));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String string(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }

    private static boolean bool(Object value, boolean fallback) {
        // Any text other than "true" in any letter case reads as false.
        return value == null ? fallback : Boolean.parseBoolean(String.valueOf(value));
    }

    private static int integer(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            // Text that is not a plain integer, such as "5.0", counts as 0.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> strings(Object value) {
        // A value that is not a list, including a single string, yields an empty list. Each
        // element is stringified, so a null element becomes "null".
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object o : list) {
                result.add(String.valueOf(o));
            }
            return result;
        }
        return List.of();
    }

    // -- queries --------------------------------------------------------------

    /** Case-insensitive lookup by id. */
    public ShopEntry entry(String id) {
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Best entry for a stack the player is selling, or {@code null} when it is
     * not shop material. A custom entry comes first when it matches.
     */
    public ShopEntry match(ItemStack item) {
        if (item == null) {
            return null;
        }
        // Candidates are already ordered custom-first, so the first hit is the most specific
        // entry.
        List<ShopEntry> candidates = byMaterial.get(item.getType());
        if (candidates == null) {
            return null;
        }
        for (ShopEntry entry : candidates) {
            if (entry.matches(item, requirePristine)) {
                return entry;
            }
        }
        return null;
    }

    public boolean blacklisted(Material material) {
        return blacklist.contains(material);
    }

    public Map<String, ShopCategory> categories() {
        // Returns the live map, so changes made by a caller affect later lookups.
        return categories;
    }

    public ShopCategory category(String id) {
        return id == null ? null : categories.get(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, ShopEntry> entries() {
        // Returns the live map, keyed by lower-case id.
        return byId;
    }

    public int size() {
        return byId.size();
    }

    public boolean requirePristine() {
        return requirePristine;
    }

    public double minMarginPercent() {
        return minMarginPercent;
    }
}
