/*
 * Drives the special shops end to end through the test fixture. `start` writes three shop files
 * into the plugin's shops folder before the fixture boots, so they are read at load. Each test
 * then checks the outcome through visible results only: registered commands, the rendered menu
 * text, clicks on menu cells, the last chat line, the inventory and the coins balance. Purchase
 * limits and stock are checked across repeated clicks and across a second fixture on the same
 * folder. The reload test edits and deletes the shop file while its menu is open.
 */
package net.lorletix.economy.shops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** SSHOP-LOAD, SSHOP-OPEN, SSHOP-BUY and SSHOP-INFO with the bundled shops and shops/*.yml of the test. */
class SpecialShopTest {

    /**
     * A two-row shop gated by test.use that is opened by testshop or ts. It holds four entries,
     * each probing one rule: a stocked ticket that runs a console command, a free star needing
     * test.vip, a two-stack cobblestone bundle that needs two free slots, and an entry with no
     * give section.
     */
    static final String TEST_SHOP = """
            shop:
              id: test
              title: "<gold>Test Shop"
              rows: 2
              command: testshop
              aliases: [ts]
              permission: test.use
              pay-with: {currency: coins}
            items:
              ticket:
                slot: 0
                icon: PAPER
                name: "<yellow>Ticket"
                price: 10
                stock: 2
                give:
                  commands: ["eco give %player% 7"]
              star:
                icon: NETHER_STAR
                price: 0
                requires-permission: test.vip
                give:
                  items: [{material: NETHER_STAR, amount: 1}]
              big:
                icon: COBBLESTONE
                price: 1
                give:
                  items: [{material: COBBLESTONE, amount: 128}]
              nothing:
                icon: STONE
                price: 1
            """;

    /**
     * JUnit gives each test a fresh directory, so stock and balances never leak between test
     * methods; only the second fixture in one method shares it on purpose.
     */
    @TempDir
    Path folder;

    /**
     * The files must exist before `Fixture.start`, because the assertions expect them loaded
     * without any reload.
     */
    Fixture start() throws Exception {
        Path shops = folder.resolve("plugins/ShadowEconomy/shops");
        Files.createDirectories(shops);
        Files.writeString(shops.resolve("test.yml"), TEST_SHOP);
        // A disabled shop; its command offshop must stay unregistered.
        Files.writeString(shops.resolve("off.yml"), "shop: {enabled: false, command: offshop, pay-with: {currency: coins}}\n"
                + "items: {a: {icon: STONE, give: {items: [{material: STONE}]}}}\n");
        // This shop pays in rubies, which the assertions treat as a missing currency, so gemshop
        // must not register.
        Files.writeString(shops.resolve("gems.yml"), "shop: {command: gemshop, pay-with: {currency: rubies}}\n"
                + "items: {a: {icon: STONE, give: {items: [{material: STONE}]}}}\n");
        return Fixture.start(folder);
    }

    static String screen(Player p) { return Screens.screen(p); }

    /**
     * Returns the most recent line shown to the player, which is where each purchase outcome is
     * read.
     */
    static String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    /**
     * Counts items of the material across the whole player inventory, using `Items.count` with a
     * one-item template stack.
     */
    static int count(Player p, Material m) { return Items.count(p.getInventory(), new ItemStack(m)); }

    /**
     * Looks the balance up by the player's UUID string in the coins currency.
     */
    static BigDecimal balance(Fixture f, Player p) { return f.core.economy().balance(p.getUniqueId().toString(), "coins"); }

    @Test
    void eachShopFileGetsItsCommandAndMenu() throws Exception {
        try (Fixture f = start()) {
            // cryptoshop, tokenshop and tshop come with the plugin; testshop and its alias ts come
            // from test.yml.
            for (String name : List.of("cryptoshop", "tokenshop", "tshop", "testshop", "ts")) {
                assertNotNull(f.server.server().getCommands().get(name), name);
            }
            assertNull(f.server.server().getCommands().get("offshop"), "a disabled shop is not loaded");
            assertNull(f.server.server().getCommands().get("gemshop"), "a shop paid in a missing currency stays closed");
            // Only three shops count, because the disabled and the rubies shops are both left out.
            assertEquals(3, f.core.specialShops().count());

            Player a = f.join("Alice");
            f.run(a, "tshop");
            assertTrue(screen(a).startsWith("[Token Shop]"), screen(a));
            // Slot 11 combines description, price, remaining limit and the viewer's starting
            // balance of 100 in one rendered line.
            assertTrue(screen(a).contains("11: STONE_SWORD x1 | Starter Kit | Stone tools and some bread. | Price: 50 $"
                    + " | You can buy 1 more. | Your balance: 100 $"), screen(a));
            assertTrue(screen(a).contains("13: TORCH x1 | 64 Torches | Price: 40 $ | Your balance: 100 $"), screen(a));
            assertTrue(screen(a).contains("26: BLACK_STAINED_GLASS_PANE"), screen(a));

            // Running the command without test.use yields exactly one refusal line naming the
            // permission.
            assertEquals(List.of("You lack the permission test.use."), f.run(a, "testshop"));
            a.setPermission("test.use", true);
            f.run(a, "ts");
            assertTrue(screen(a).startsWith("[Test Shop]"), screen(a));
            assertTrue(screen(a).contains("0: PAPER x1 | Ticket | Price: 10 $ | You can buy 2 more."), screen(a));
            // no slot: the next free cell; a price of 0 shows as such; no permission: marked
            assertTrue(screen(a).contains("1: NETHER_STAR x1 | Price: 0 $ | You cannot buy this."), screen(a));
            assertTrue(screen(a).contains("2: COBBLESTONE x1"), screen(a));
            // The `nothing` entry has no give section, so it never appears in the grid.
            assertFalse(screen(a).contains(": STONE x1"), "an entry that gives nothing is skipped");
            // Two rows of nine make 18 cells.
            assertEquals(18, Screens.list(a.getOpenInventory().getTopInventory()).size());
        }
    }

    @Test
    void purchasesChargeDeliverAndKeepTheirLimits() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            f.run(a, "tokenshop");
            // Balance trace: 100 minus 40 for torches is 60, then the 50 starter kit leaves 10.
            f.click(a, 13, ClickType.LEFT);
            assertEquals("You bought 64 Torches for 40 $.", last(a));
            assertEquals(64, count(a, Material.TORCH));
            assertTrue(screen(a).contains("Your balance: 60 $"), "the menu is redrawn");
            f.click(a, 11, ClickType.LEFT);
            assertEquals(16, count(a, Material.BREAD));
            // The starter kit allowed one more purchase, so a second click hits its limit.
            f.click(a, 11, ClickType.LEFT);
            assertEquals("You reached your limit for this item.", last(a));
            // The torches cost 40, but only 10 is left, so the purchase is refused and the balance
            // stays 10.
            f.click(a, 13, ClickType.LEFT);
            assertEquals("You cannot afford this.", last(a));
            assertEquals(0, new BigDecimal("10").compareTo(balance(f, a)));

            // 600 is above confirm-above 500: a yes/no dialog first
            f.core.economy().set(a.getUniqueId().toString(), "coins", new BigDecimal("2000"), "test");
            f.click(a, 15, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Buy 16 Bottles o' Enchanting for 600 $?]"), screen(a));
            // Slot 15 of the yes/no dialog returns to the shop without charging; the balance check
            // below proves 2000 is untouched.
            f.click(a, 15, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Token Shop]"), screen(a));
            assertEquals(0, new BigDecimal("2000").compareTo(balance(f, a)));
            // Each round opens the dialog at 15 and confirms at 11. Two rounds succeed and the
            // third hits the daily cap.
            for (int i = 0; i < 3; i++) {
                f.click(a, 15, ClickType.LEFT);
                f.click(a, 11, ClickType.LEFT);
                assertTrue(screen(a).startsWith("[Token Shop]"), screen(a));
            }
            assertEquals("You reached today's limit for this item.", last(a));
            assertEquals(32, count(a, Material.EXPERIENCE_BOTTLE));
            // 32 bottles means two bundles of 16, and 2000 minus 2 × 600 is 800.
            assertEquals(0, new BigDecimal("800").compareTo(balance(f, a)));
        }
    }

    @Test
    void stockPermissionsSpaceAndCommandsOfAShopFile() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice"), b = f.join("Bob");
            a.setPermission("test.use", true);
            b.setPermission("test.use", true);
            f.run(a, "testshop");
            f.click(a, 0, ClickType.LEFT);
            // The ticket's give command runs as the console, so two ticks pass before its effect
            // is checked.
            f.server.tick(2);
            assertTrue(a.shown().contains("You bought Ticket for 10 $."), a.shown().toString());
            // 100 minus the price of 10 is 90, plus 7 from the console command makes 97.
            assertEquals(0, new BigDecimal("97").compareTo(balance(f, a)), "the console ran eco give Alice 7");
            f.run(b, "testshop");
            // Bob buys the second and last ticket of the stock of 2, so Alice's next click finds
            // it sold out.
            f.click(b, 0, ClickType.LEFT);
            f.click(a, 0, ClickType.LEFT);
            assertEquals("This item is sold out.", last(a));

            f.click(a, 1, ClickType.LEFT);
            assertEquals("You may not buy this.", last(a));
            // The star costs 0, so once test.vip is granted, only the permission stood in the way.
            a.setPermission("test.vip", true);
            f.click(a, 1, ClickType.LEFT);
            assertEquals(1, count(a, Material.NETHER_STAR));

            // Slots 1 to 35 are filled and slot 0 is cleared, leaving one free slot, while the 128
            // cobblestone need two stacks.
            for (int i = 1; i < 36; i++) a.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
            a.getInventory().setItem(0, null);
            f.click(a, 2, ClickType.LEFT);
            assertEquals("You have no room for this.", last(a));
            a.getInventory().setItem(1, null);
            f.click(a, 2, ClickType.LEFT);
            assertEquals(128, count(a, Material.COBBLESTONE));
            // 97 minus 1 for the cobblestone leaves 96; the refused attempt charged nothing.
            assertEquals(0, new BigDecimal("96").compareTo(balance(f, a)));
        }
        // A second fixture on the same folder starts again from disk, so the remaining ticket
        // count must have been persisted.
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            a.setPermission("test.use", true);
            f.run(a, "testshop");
            assertTrue(screen(a).contains("0: PAPER x1 | Ticket | Price: 10 $ | You can buy 0 more."), "stock is kept in the database");
        }
    }

    @Test
    void theCommandFollowsTheShopThroughAReload() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            a.setPermission("test.use", true);
            f.run(a, "testshop");
            Path file = f.server.plugin().getDataFolder().toPath().resolve("shops/test.yml");
            // Only the permission line changes, so the refusal below shows the reload re-read the
            // file under the same command.
            Files.writeString(file, TEST_SHOP.replace("permission: test.use", "permission: test.new"));
            f.console("eco reload");
            assertEquals(List.of("You lack the permission test.new."), f.run(a, "testshop"));

            a.setPermission("test.new", true);
            f.run(a, "testshop");
            Files.delete(file);
            f.console("eco reload");
            // The menu is still open from before the delete, so the click meets the closed shop.
            f.click(a, 0, ClickType.LEFT);
            assertEquals("This shop is closed.", last(a));
            assertFalse(screen(a).contains("Test Shop"), "the menu closes");
            // After the shop file is gone, the command stays registered but answers that the shop
            // is closed.
            assertEquals(List.of("This shop is closed."), f.run(a, "testshop"));
        }
    }
}
