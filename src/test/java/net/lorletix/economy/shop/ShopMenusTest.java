/*
 * Walks through the shop menus using the default shop.yml, clicking inventory slots and reading
 * screens rendered as text, one line per slot with material, amount and display lines. The store
 * front leads to categories and entries. The sell-all screen lists sellable stacks and lets some
 * be skipped, and the price editor asks for a value in chat and saves it into shop.yml. Each test
 * starts its own Fixture in a fresh folder, and last reads the newest message a player was shown.
 */
package net.lorletix.economy.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.core.util.Items;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

/** SHOP-OPEN, SHOP-CATEGORY, SHOP-ENTRY, SHOP-SELLALL and SHOP-EDIT through the menus. */
class ShopMenusTest {

    @TempDir
    Path folder;

    static String screen(Player p) { return Screens.screen(p); }

    static int count(Player p, Material m) { return Items.count(p.getInventory(), new ItemStack(m)); }

    static String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    @Test
    void storeFrontOpensACategoryAndItsEntryWhereItemsAreBoughtAndSold() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            f.run(a, "shop");
            assertTrue(screen(a).startsWith("[Shop]"), screen(a));
            assertTrue(screen(a).contains("10: GRASS_BLOCK x1 | Blocks"), screen(a));
            assertTrue(screen(a).contains("51: PLAYER_HEAD x1 | Balance: 100 $"), screen(a));
            assertFalse(screen(a).contains("ANVIL"), "the editor button needs shadoweconomy.shop.admin");

            f.click(a, 10, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop - Blocks]"), screen(a));
            // Dirt sells at 0.20 in the default shop.
            assertTrue(screen(a).contains("10: DIRT x1 | Dirt |  | Buy: 1 $ | Sell: 0.20 $"), screen(a));
            // On an entry tile in a category, shift-left buys one and shift-right sells one.
            f.click(a, 10, ClickType.SHIFT_LEFT);
            assertEquals("Bought 1x Dirt for 1 $. Balance: 99 $", last(a));
            f.click(a, 10, ClickType.SHIFT_RIGHT);
            assertEquals("Sold 1x Dirt for 0.20 $. Balance: 99.20 $", last(a));
            assertEquals(0, count(a, Material.DIRT));

            // A plain left click opens the entry screen for the item in that slot.
            f.click(a, 11, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop - Stone]"), screen(a));
            // Slot 21 selects the amount 16, which the buy and sell buttons then show.
            f.click(a, 21, ClickType.LEFT); // 16
            assertTrue(screen(a).contains("30: LIME_CONCRETE x1 | Buy 16"), screen(a));
            f.click(a, 30, ClickType.LEFT);
            assertEquals(16, count(a, Material.STONE));
            assertTrue(last(a).startsWith("Bought 16x Stone for 32.08 $"), last(a));
            // Slot 22 selects 32, but the sell button is capped at the 16 owned.
            f.click(a, 22, ClickType.LEFT); // 32, but only 16 owned
            assertTrue(screen(a).contains("32: ORANGE_CONCRETE x1 | Sell 16"), screen(a));
            f.click(a, 32, ClickType.LEFT);
            assertEquals(0, count(a, Material.STONE));
            assertTrue(last(a).startsWith("Sold 16x Stone for "), last(a));
            // Slot 40 goes back to the category.
            f.click(a, 40, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop - Blocks]"), screen(a));

            f.run(a, "shop ores");
            assertTrue(screen(a).startsWith("[Shop - Ores]"), screen(a));
            assertEquals(List.of("Unknown category: gems"), f.run(a, "shop gems"));
        }
    }

    @Test
    void sellAllSellsWhatIsLeftIncludedAndReportsTheRealTotal() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            // The two dirt stacks merge into one 20-item line, and the pickaxe, which cannot be
            // sold, is left out.
            a.getInventory().addItem(new ItemStack(Material.DIRT, 10), new ItemStack(Material.STONE, 5),
                    new ItemStack(Material.IRON_PICKAXE), new ItemStack(Material.DIRT, 10));
            f.run(a, "shop");
            f.click(a, 47, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Sell all]"), screen(a));
            assertTrue(screen(a).contains("10: DIRT x20 | 20x Dirt"), screen(a));
            assertTrue(screen(a).contains("11: STONE x5 | 5x Stone"), screen(a));
            assertFalse(screen(a).contains("IRON_PICKAXE"), "a buy-only entry is not listed");
            // Clicking a line marks it skipped, and the total on the sell button then covers only
            // the rest.
            f.click(a, 11, ClickType.LEFT);
            assertTrue(screen(a).contains("5x Stone (skipped) | Each: 0.50 $ | Total: 2.50 $ | Click to sell it after all"), screen(a));
            assertTrue(screen(a).contains("51: LIME_CONCRETE x1 | Sell all for 3.99 $"), screen(a));
            f.click(a, 51, ClickType.LEFT);
            // The message reports what the sale actually paid. The skipped stone stays in the
            // inventory and becomes the first line of the refreshed screen.
            assertEquals("Sold 20 items for 3.99 $.", last(a));
            assertEquals(0, count(a, Material.DIRT));
            assertEquals(5, count(a, Material.STONE));
            assertTrue(screen(a).contains("10: STONE x5 | 5x Stone"), screen(a));

            // sell inventory opens the same screen.
            f.run(a, "sell inventory");
            assertTrue(screen(a).startsWith("[Sell all]"), screen(a));
        }
    }

    @Test
    void priceEditorWritesTheAnsweredPriceIntoShopYml() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            // The editor needs the shop admin permission; with it, the store front shows the
            // editor button in slot 53.
            assertEquals(List.of("You lack the permission shadoweconomy.shop.admin."), f.run(a, "shop edit"));
            a.setPermission("shadoweconomy.shop.admin", true);
            f.run(a, "shop");
            f.click(a, 53, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop editor]"), screen(a));
            assertTrue(screen(a).contains("16: COAL x1 | Coal (coal)"), screen(a));

            // A left click asks for a buy price in chat; the menu closes while the answer is
            // awaited and reopens afterwards.
            f.click(a, 10, ClickType.LEFT);
            assertTrue(a.shown().contains("Type the new buy price of Dirt, or cancel."), a.shown().toString());
            assertFalse(screen(a).contains("Shop editor"), "the prompt closes the menu");
            f.chat(a, "5");
            assertEquals("Price of Dirt set to 5.", last(a));
            assertTrue(screen(a).startsWith("[Shop editor]"), screen(a));
            Path yml = f.server.plugin().getDataFolder().toPath().resolve("shop.yml");
            // The answer is written into shop.yml as a decimal and applies to the entry at once.
            assertTrue(Files.readString(yml).contains("buy: 5.0"), Files.readString(yml));
            assertEquals(0, new BigDecimal("5").compareTo(f.core.shop().buyPriceOfEntry("dirt")));

            // A right click asks for the sell price the same way.
            f.click(a, 10, ClickType.RIGHT);
            assertTrue(a.shown().contains("Type the new sell price of Dirt, or cancel."), a.shown().toString());
            f.chat(a, "0.75");
            assertEquals(0, new BigDecimal("0.75").compareTo(f.core.shop().sellPriceOfEntry("dirt")));

            // With the blocks filter, coal is no longer listed.
            f.click(a, 47, ClickType.LEFT); // filter: all -> blocks
            assertFalse(screen(a).contains("COAL"), screen(a));
            // Slot 51 reloads the shop and reports how many items were loaded.
            f.click(a, 51, ClickType.LEFT);
            assertEquals("Shop reloaded: 20 items.", last(a));
        }
    }
}
