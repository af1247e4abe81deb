// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<Component> lines);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    boolean hasCustomModelData();
    void setCustomModelData(Integer data);
    void setItemModel(NamespacedKey model);
    void setMaxStackSize(Integer max);
}
