/*
 * Checks that Items.encode and Items.decode round-trip both a named sword with lore and a plain
 * stack of 37 dirt, and that decode returns null for input it cannot read.
 */
package net.lorletix.economy.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemsTest {

    @Test
    void encodeDecodeRoundTripAndUnreadableInput() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        ItemMeta meta = sword.getItemMeta();
        meta.displayName(Component.text("Edge"));
        meta.lore(List.of(Component.text("sharp")));
        sword.setItemMeta(meta);
        for (ItemStack item : List.of(sword, new ItemStack(Material.DIRT, 37))) {
            assertEquals(item, Items.decode(Items.encode(item)));
        }
        // Three unreadable inputs: characters outside base64, a second string that does not decode
        // to an item, and blank text. Each gives null, not an exception.
        assertNull(Items.decode("not base64!"));
        assertNull(Items.decode("aGVsbG8="));
        assertNull(Items.decode(" "));
    }
}
