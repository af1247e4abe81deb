/*
 * Builds menu items by changing one ItemStack in place. Each setter goes through meta(), which
 * fetches the item meta, applies the change and writes it back. build() hands out a clone, so one
 * builder can produce several independent items. Setters given null, blank or out-of-range input
 * either leave the builder unchanged or clamp the value.
 */
package net.lorletix.economy.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Serves as a fluent item builder that returns defensive ItemStack clones.
 *
 * <p>Names and lore are written non-italic unless the component sets italics itself.</p>
 */
public final class ItemBuilder {

    /**
     * The only state; every setter changes it, and callers only ever receive clones of it.
     */
    private final ItemStack stack;

    private ItemBuilder(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material, 1));
    }

    public static ItemBuilder of(Material material, int amount) {
        // Amounts below 1 become 1, so 0 gives a single item; unlike amount(), there is no upper
        // clamp here.
        return new ItemBuilder(new ItemStack(material, Math.max(1, amount)));
    }

    public static ItemBuilder copy(ItemStack source) {
        // A null source falls back to one stone; otherwise the source is cloned so it is never
        // changed.
        return new ItemBuilder(source == null ? new ItemStack(Material.STONE) : source.clone());
    }

    public ItemBuilder amount(int amount) {
        // Clamps to 1..max stack size, so 100 on a 64-stack item gives 64 and -3 gives 1.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    public ItemBuilder name(Component component) {
        if (component == null) {
            return this;
        }
        // An explicitly italic component stays italic, because decorationIfAbsent only fills an
        // unset decoration.
        return meta(m -> m.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lines) {
        if (lines == null) {
            return this;
        }
        List<Component> fixed = new ArrayList<>(lines.size());
        for (Component line : lines) {
            // Null lines become empty lines, so the lore keeps as many lines as the input.
            fixed.add(line == null ? Component.empty() : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    public ItemBuilder glow(boolean glow) {
        if (!glow) {
            return this;
        }
        return meta(m -> {
            // The hidden enchantment only supplies the glint; true lets the level bypass the
            // enchantment's normal limit.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    public ItemBuilder hideAll() {
        // Adds every flag the server defines, hiding enchantments, attributes and the other
        // tooltip sections.
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder skullOwner(OfflinePlayer player) {
        if (player == null) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                skull.setOwningPlayer(player);
            }
        });
    }

    /**
     * Sets a skull to a profile created from the given name.
     */
    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                try {
                    skull.setPlayerProfile(Bukkit.createProfile(name));
                } catch (Exception ignored) {
                    // Cosmetic only: a skull without a face is still a usable item.
                }
            }
        });
    }

    public <T, Z> ItemBuilder data(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    public ItemBuilder modelData(int value) {
        // Zero or negative values are skipped, so 0 means no custom model data.
        if (value <= 0) {
            return this;
        }
        return meta(m -> m.setCustomModelData(value));
    }

    /**
     * Sets a namespaced item model; ignored when the key does not parse.
     */
    public ItemBuilder itemModel(String key) {
        if (key == null || key.isBlank()) {
            return this;
        }
        // fromString returns null for a key it cannot parse, such as one containing upper-case
        // letters.
        NamespacedKey parsed = NamespacedKey.fromString(key);
        if (parsed == null) {
            return this;
        }
        return meta(m -> {
            try {
                m.setItemModel(parsed);
            } catch (Throwable ignored) {
                // Servers without item model support leave the item unchanged.
            }
        });
    }

    /**
     * Stack size clamped to 1..99.
     */
    public ItemBuilder maxStack(int value) {
        // Non-positive values leave the item's own stack size; larger ones are clamped, e.g. 150
        // becomes 99.
        if (value <= 0) {
            return this;
        }
        return meta(m -> {
            try {
                m.setMaxStackSize(Math.max(1, Math.min(99, value)));
            } catch (Throwable ignored) {
                // Servers without ItemMeta#setMaxStackSize leave the item unchanged.
            }
        });
    }

    public ItemBuilder meta(Consumer<ItemMeta> consumer) {
        ItemMeta meta = stack.getItemMeta();
        // Materials without meta, such as AIR, drop the change silently.
        if (meta != null) {
            consumer.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    public ItemStack build() {
        // Cloning lets the builder keep changing its stack without affecting items already built.
        return stack.clone();
    }
}
