package net.lorletix.economy.core.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item identity, (de)serialisation and inventory moves. Counting and removal match stacks with
 * {@link ItemStack#isSimilar}, over storage slots only (what {@code addItem} fills).
 */
public final class Items {

    /** Stored in {@code display VARCHAR(96)}. */
    private static final int MAX_NAME = 96;
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private Items() {
    }

    /** Plain display name: the custom name when set, else the material's pretty name. */
    public static String name(ItemStack item) {
        if (item == null) return "";
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        String custom = meta != null && meta.hasDisplayName() ? plain(meta.displayName()).trim() : "";
        String name = custom.isEmpty() ? pretty(item.getType()) : custom;
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }

    /** {@code DIAMOND_SWORD} as "Diamond Sword". */
    public static String pretty(Material material) {
        return titleCase(material.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Identity independent of the amount and stable across restarts: the material for a plain item,
     * {@code MATERIAL#digest} of the one-item serialisation otherwise.
     */
    public static String key(ItemStack item) {
        if (item == null) return Material.AIR.name();
        if (!item.hasItemMeta()) return item.getType().name();
        ItemStack one = item.clone();
        one.setAmount(1);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(one.serializeAsBytes());
            return item.getType().name() + "#" + HexFormat.of().formatHex(hash, 0, 12);
        } catch (Exception e) {
            // Only an empty stack cannot be serialised; it has no identity beyond its material.
            return item.getType().name();
        }
    }

    /** One-line Base64 form (never contains {@code ;}); null on failure. */
    public static String encode(ItemStack item) {
        if (item == null) return null;
        try {
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Inverse of {@link #encode}; null for blank or unreadable input. */
    public static ItemStack decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Total amount of stacks similar to {@code sample}. */
    public static int count(Inventory inv, ItemStack sample) {
        if (sample == null) return 0;
        int total = 0;
        for (ItemStack stack : inv.getStorageContents()) {
            if (stack != null && stack.isSimilar(sample)) total += stack.getAmount();
        }
        return total;
    }

    /** How many more of {@code sample} fit: empty slots at full stacks plus the headroom of similar stacks. */
    public static int space(Inventory inv, ItemStack sample) {
        if (sample == null) return 0;
        int max = sample.getMaxStackSize();
        int free = 0;
        for (ItemStack stack : inv.getStorageContents()) {
            if (stack == null || stack.isEmpty()) free += max;
            else if (stack.isSimilar(sample)) free += Math.max(0, max - stack.getAmount());
        }
        return free;
    }

    /** Removes up to {@code amount} similar items; returns how many were removed. */
    public static int remove(Inventory inv, ItemStack sample, int amount) {
        if (sample == null || amount <= 0) return 0;
        ItemStack[] contents = inv.getStorageContents();
        int left = amount;
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || !stack.isSimilar(sample)) continue;
            int take = Math.min(left, stack.getAmount());
            left -= take;
            if (take == stack.getAmount()) {
                inv.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                inv.setItem(slot, stack);
            }
        }
        return amount - left;
    }

    /**
     * Gives {@code amount} copies of {@code template} (its own amount ignored, never changed) in full stacks;
     * what does not fit is dropped at the player's feet.
     */
    public static void give(Player player, ItemStack template, int amount) {
        if (template == null || amount <= 0) return;
        int max = Math.max(1, template.getMaxStackSize());
        for (int left = amount; left > 0; ) {
            ItemStack stack = template.clone();
            stack.setAmount(Math.min(max, left));
            left -= stack.getAmount();
            for (ItemStack rest : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItem(player.getLocation(), rest);
            }
        }
    }

    /** Up to {@code maxLines} plain lines about the item: enchantments, then wear. */
    public static List<String> describe(ItemStack item, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (item == null || !item.hasItemMeta()) return lines;
        ItemMeta meta = item.getItemMeta();
        for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
            int level = e.getValue();
            lines.add(titleCase(e.getKey().getKey().getKey()) + " "
                    + (level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level)));
        }
        int max = item.getType().getMaxDurability();
        if (meta instanceof Damageable d && d.hasDamage() && max > 0) {
            lines.add("Durability " + Math.max(0, max - d.getDamage()) + "/" + max);
        }
        return lines.size() > maxLines ? lines.subList(0, maxLines) : lines;
    }

    /** {@code diamond_sword} as "Diamond Sword". */
    private static String titleCase(String key) {
        StringBuilder out = new StringBuilder();
        for (String word : key.split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return out.toString();
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
