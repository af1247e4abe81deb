/*
 * Lists the market browsing categories, each with an icon material, and decides from an item's
 * material and enchantments whether it belongs to one. ALL accepts any non-null item. The material
 * categories test name suffixes or specific materials and can overlap. ENDING and WATCHED reach
 * the default branch and accept every item. tabs gives the fixed display order, and of parses a
 * key case-insensitively, falling back to ALL.
 */
package net.lorletix.economy.market;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Filtri per classificare quello che il mercato vende. */
public enum MarketCategory {

    ALL(Material.CHEST),
    WEAPONS(Material.DIAMOND_SWORD),
    ARMOR(Material.DIAMOND_CHESTPLATE),
    TOOLS(Material.DIAMOND_PICKAXE),
    BLOCKS(Material.GRASS_BLOCK),
    FOOD(Material.COOKED_BEEF),
    POTIONS(Material.POTION),
    ENCHANTED(Material.ENCHANTED_BOOK),
    SPECIAL(Material.NETHER_STAR),
    MISC(Material.STICK),
    /** Filtro pseudo-categoria: lotti in scadenza. */
    ENDING(Material.CLOCK),
    /** Filtro pseudo-categoria: i lotti osservati dal giocatore. */
    WATCHED(Material.SPYGLASS);

    private final Material icon;

    MarketCategory(Material icon) {
        this.icon = icon;
    }

    public Material icon() { return icon; }

    /**
     * Lowercased with Locale.ROOT; of turns it back into the constant.
     */
    public String key() { return name().toLowerCase(Locale.ROOT); }

    /** Classifica in base al materiale dell'oggetto. */
    public boolean matches(ItemStack item) {
        // A null item matches nothing, not even ALL.
        if (item == null) return false;
        if (this == ALL) return true;
        Material m = item.getType();
        String n = m.name();
        // The ENCHANTED_BOOK test sits inside the hasItemMeta guard, so it too needs item meta to
        // count.
        boolean enchanted = item.hasItemMeta() && (item.getItemMeta().hasEnchants()
                || m == Material.ENCHANTED_BOOK);
        return switch (this) {
            // The suffix tests cover every material tier, e.g. IRON_SWORD or NETHERITE_AXE.
            // DIAMOND_PICKAXE does not match _AXE, because its AXE is preceded by K rather than an
            // underscore.
            case WEAPONS -> n.endsWith("_SWORD") || n.endsWith("_AXE") || m == Material.BOW
                    || m == Material.CROSSBOW || m == Material.TRIDENT || m == Material.SHIELD
                    || m == Material.ARROW || n.endsWith("_ARROW") || m == Material.MACE;
            case ARMOR -> n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                    || n.endsWith("_BOOTS") || m == Material.ELYTRA || n.endsWith("_HORSE_ARMOR")
                    || m == Material.TURTLE_HELMET;
            case TOOLS -> n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
                    || m == Material.SHEARS || m == Material.FISHING_ROD || m == Material.FLINT_AND_STEEL
                    || m == Material.BRUSH || m == Material.SPYGLASS || m == Material.BUCKET;
            // Any block material matches, so an item such as BEACON falls in both BLOCKS and
            // SPECIAL.
            case BLOCKS -> m.isBlock();
            case FOOD -> m.isEdible() || m == Material.CAKE;
            case POTIONS -> m == Material.POTION || m == Material.SPLASH_POTION
                    || m == Material.LINGERING_POTION || m == Material.EXPERIENCE_BOTTLE
                    || m == Material.HONEY_BOTTLE;
            case ENCHANTED -> enchanted;
            case SPECIAL -> m == Material.NETHER_STAR || m == Material.DRAGON_EGG || m == Material.ELYTRA
                    || m == Material.TOTEM_OF_UNDYING || m == Material.HEART_OF_THE_SEA
                    || m == Material.NETHERITE_INGOT || m == Material.NETHERITE_BLOCK
                    || m == Material.BEACON || m == Material.SHULKER_BOX
                    || n.endsWith("_SHULKER_BOX");
            // MISC excludes enchanted items, blocks, food, and the sword, axe, pickaxe, shovel and
            // armor suffixes. Hoes, bows and potions are not excluded, so they match MISC as well.
            case MISC -> !enchanted && !m.isBlock() && !m.isEdible() && !n.endsWith("_SWORD")
                    && !n.endsWith("_AXE") && !n.endsWith("_PICKAXE") && !n.endsWith("_SHOVEL")
                    && !n.endsWith("_HELMET") && !n.endsWith("_CHESTPLATE")
                    && !n.endsWith("_LEGGINGS") && !n.endsWith("_BOOTS");
            // Only ENDING and WATCHED reach this branch, and they match every item.
            default -> true;
        };
    }

    public static MarketCategory[] tabs() {
        // A new array is built on each call, in display order.
        return new MarketCategory[]{ALL, WEAPONS, ARMOR, TOOLS, BLOCKS, FOOD, POTIONS,
            ENCHANTED, SPECIAL, MISC, ENDING, WATCHED};
    }

    public static MarketCategory of(String key) {
        if (key == null) return ALL;
        // An unknown or null key gives ALL; e.g. "weapons" gives WEAPONS and "foo" gives ALL.
        try { return MarketCategory.valueOf(key.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return ALL; }
    }
}
