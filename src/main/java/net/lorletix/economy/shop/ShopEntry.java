package net.lorletix.economy.shop;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One tradeable item of {@code shop.yml}, with its base prices and limits.
 */
public final class ShopEntry {

    private final String id;
    private final String category;
    private final ItemStack template;
    private final BigDecimal buy;
    private final BigDecimal sell;
    private final String currency;
    private final boolean dynamic;
    private final int limitBuy;
    private final int limitSell;
    private final String permission;
    private final int slot;
    private final List<String> lore;
    private final boolean custom;

    public ShopEntry(String id, String category, ItemStack template, BigDecimal buy, BigDecimal sell,
                     String currency, boolean dynamic, int limitBuy, int limitSell,
                     String permission, int slot, List<String> lore) {
        this.id = id;
        this.category = category;
        this.template = template;
        this.buy = buy == null ? BigDecimal.ZERO : buy;
        this.sell = sell == null ? BigDecimal.ZERO : sell;
        this.currency = currency;
        this.dynamic = dynamic;
        // Negative limits are clamped to 0.
        this.limitBuy = Math.max(0, limitBuy);
        this.limitSell = Math.max(0, limitSell);
        this.permission = permission == null || permission.isBlank() ? null : permission;
        this.slot = slot;
        this.lore = lore == null ? List.of() : lore;

        // A template with a name, lore, enchantments or custom model data is
        // custom: it only matches stacks similar to itself.
        this.custom = template.hasItemMeta() && (template.getItemMeta().hasDisplayName()
                || template.getItemMeta().hasLore() || template.getItemMeta().hasEnchants()
                || template.getItemMeta().hasCustomModelData());
    }

    public String id() {
        return id;
    }

    public String category() {
        return category;
    }

    /** A defensive copy: callers are free to mutate it. */
    public ItemStack template() {
        return template.clone();
    }

    public Material material() {
        return template.getType();
    }

    public BigDecimal baseBuy() {
        return buy;
    }

    public BigDecimal baseSell() {
        return sell;
    }

    /** A buy price of zero makes the entry sell-only. */
    public boolean buyable() {
        return buy.signum() > 0;
    }

    /** A sell price of zero makes the entry buy-only. */
    public boolean sellable() {
        return sell.signum() > 0;
    }

    public String currency() {
        return currency;
    }

    public boolean dynamic() {
        return dynamic;
    }

    public int limitBuy() {
        return limitBuy;
    }

    public int limitSell() {
        return limitSell;
    }

    public String permission() {
        return permission;
    }

    public int slot() {
        return slot;
    }

    /** Extra lore lines configured for this entry. */
    public List<String> extraLore() {
        return lore;
    }

    public boolean custom() {
        return custom;
    }

    /**
     * Whether {@code item} is the thing this entry trades.
     *
     * <p>A plain entry accepts any stack of the material when pristine checking
     * is off, otherwise it accepts a stack with no meaningful metadata at all,
     * no name, no lore, no enchantment, no custom model data, no damage.
     *
     * <p>A {@code custom} entry uses {@link ItemStack#isSimilar}, which is the
     * strict comparison: an anvil-renamed copy of the real item does not match.
     */
    public boolean matches(ItemStack item, boolean requirePristine) {
        // The material check applies to both plain and custom entries.
        if (item == null || item.getType() != template.getType()) {
            return false;
        }
        if (custom) {
            // isSimilar ignores the amount, so stack size never affects a match.
            return template.isSimilar(item);
        }
        if (!requirePristine) {
            // With pristine checking off, a named or enchanted stack of this material matches here
            // unless a custom entry earlier in the candidate list already took it.
            return true;
        }
        if (!item.hasItemMeta()) {
            // A stack without meta cannot carry a name, lore, enchantment or damage.
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants()) {
            return false;
        }
        if (meta.hasCustomModelData()) {
            return false;
        }
        // Any damage at all rejects the stack, for example a pickaxe with a single use on it.
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            return false;
        }
        return true;
    }
}
