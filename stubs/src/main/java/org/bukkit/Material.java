// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import java.util.List;
import java.util.Locale;

/** Item and block types; properties follow from the name. Add constants freely. */
public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GRAVEL, GLASS, OBSIDIAN, OAK_LOG, OAK_DOOR, SPRUCE_DOOR, IRON_DOOR, OAK_SIGN,
    OAK_WALL_SIGN, DIAMOND_ORE, COAL, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, REDSTONE,
    AMETHYST_SHARD, IRON_BLOCK, GOLD_BLOCK, COPPER_BLOCK, EMERALD_BLOCK, NETHERITE_BLOCK, GLOWSTONE, SEA_LANTERN, PACKED_ICE, COBWEB,
    TNT, BOOKSHELF, BEACON, BELL, DRAGON_EGG, WHEAT, BREAD, APPLE, GOLDEN_APPLE, CARROT, BEEF, COOKED_BEEF, CAKE, HONEY_BOTTLE,
    STRING, ENDER_PEARL, ENDER_EYE, NETHER_STAR, HEART_OF_THE_SEA, TOTEM_OF_UNDYING, EXPERIENCE_BOTTLE, STICK, ARROW, PAPER, BOOK,
    WRITABLE_BOOK, ENCHANTED_BOOK, NAME_TAG, CLOCK, COMPASS, BUCKET, LAVA_BUCKET, GLASS_BOTTLE, POTION, SPLASH_POTION,
    LINGERING_POTION, ITEM_FRAME, SUNFLOWER, PLAYER_HEAD, LIME_WOOL, RED_DYE, ORANGE_DYE, LIME_DYE, GRAY_DYE, LIGHT_GRAY_DYE,
    RED_CONCRETE, ORANGE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE, GRAY_CONCRETE, GRAY_STAINED_GLASS, LIME_STAINED_GLASS,
    RED_STAINED_GLASS, WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    CHEST, BARREL, ENDER_CHEST, SHULKER_BOX, HOPPER, DISPENSER, DROPPER, FURNACE, BLAST_FURNACE, ANVIL, BARRIER, COMMAND_BLOCK,
    LEVER, REDSTONE_TORCH, COMPARATOR, DAYLIGHT_DETECTOR, TORCH, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, STONE_PICKAXE, IRON_PICKAXE,
    DIAMOND_PICKAXE, GOLDEN_AXE, DIAMOND_CHESTPLATE, TURTLE_HELMET, ELYTRA, SHIELD, BOW, CROSSBOW, TRIDENT, MACE, FISHING_ROD,
    SHEARS, FLINT_AND_STEEL, SPYGLASS, BRUSH;

    public boolean isAir() { return this == AIR; }

    private static final List<String> BLOCK_ENDINGS = List.of("_BLOCK", "_ORE", "_LOG", "_WOOD", "_PLANKS", "_DOOR",
            "_TRAPDOOR", "SIGN", "_SAPLING", "_WOOL", "_CONCRETE", "_CONCRETE_POWDER", "GLASS", "GLASS_PANE", "CHEST",
            "_BOX", "FURNACE", "TORCH", "_DETECTOR", "_HEAD", "_TABLE", "_ICE", "_STAIRS", "_SLAB", "_WALL", "_FENCE",
            "_FENCE_GATE", "_LEAVES", "BRICKS", "_TERRACOTTA", "_CARPET", "_BED", "_BUTTON", "_PRESSURE_PLATE", "STONE",
            "_LANTERN", "LANTERN", "_RAIL", "RAIL");

    /** Placeable as a block (by name ending, or one of the listed blocks). */
    public boolean isBlock() {
        if (this == REDSTONE || this == SPYGLASS) return false;
        if (BLOCK_ENDINGS.stream().anyMatch(name()::endsWith)) return true;
        return switch (this) {
            case AIR, DIRT, SAND, GRAVEL, OBSIDIAN, CAKE, TNT, COBWEB, BELL, BEACON, DRAGON_EGG,
                 BOOKSHELF, HOPPER, LEVER, COMPARATOR, SUNFLOWER, BARREL, DISPENSER,
                 DROPPER, ANVIL, BARRIER, WHEAT -> true;
            default -> false;
        };
    }

    public boolean isEdible() {
        return switch (this) {
            case BREAD, APPLE, GOLDEN_APPLE, CARROT, BEEF, COOKED_BEEF, HONEY_BOTTLE -> true;
            default -> false;
        };
    }

    public short getMaxDurability() {
        String n = name();
        int cut = n.indexOf('_');
        String tier = cut < 0 ? "" : n.substring(0, cut), kind = n.substring(cut + 1);
        int armour = switch (kind) { case "HELMET" -> 11; case "CHESTPLATE" -> 16; case "LEGGINGS" -> 15; case "BOOTS" -> 13; default -> 0; };
        if (armour > 0 && this != TURTLE_HELMET) return (short) (armour * switch (tier) {
            case "LEATHER" -> 5; case "GOLDEN" -> 7; case "DIAMOND" -> 33; case "NETHERITE" -> 37; default -> 15; });
        if (List.of("SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE").contains(kind)) return switch (tier) {
            case "WOODEN" -> 59; case "STONE" -> 131; case "IRON" -> 250; case "GOLDEN" -> 32; case "DIAMOND" -> 1561; default -> 2031; };
        return switch (this) {
            case TURTLE_HELMET -> 275; case ELYTRA -> 432; case SHIELD -> 336; case BOW -> 384; case CROSSBOW -> 465;
            case TRIDENT -> 250; case MACE -> 500; case FISHING_ROD -> 64; case SHEARS -> 238; case FLINT_AND_STEEL -> 64;
            case BRUSH -> 64;
            default -> 0;
        };
    }

    public int getMaxStackSize() {
        if (this == AIR) return 0;
        if (getMaxDurability() > 0) return 1;
        String n = name();
        if (n.endsWith("_BUCKET") || n.contains("POTION") || n.endsWith("_BOX") || n.endsWith("BOOK") && this != BOOK
                || this == CAKE || this == TOTEM_OF_UNDYING || this == SPYGLASS) return 1;
        if (this == ENDER_PEARL || this == BUCKET || n.endsWith("SIGN") || this == HONEY_BOTTLE) return 16;
        return 64;
    }

    /** Accepts "STONE", "stone", "minecraft:stone" (case-insensitive). */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, where Bukkit rejects it with
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        // Only single spaces become underscores here; Bukkit turns each whitespace run into one
        // underscore and also strips other non-word characters.
        n = n.replace(' ', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
