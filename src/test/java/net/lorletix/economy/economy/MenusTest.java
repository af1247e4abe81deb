/*
 * Drives the economy menus as a player would: a command opens a menu, clicks hit slots, and the
 * top inventory is read back as text lines such as "10: GOLD_BLOCK x1 | #1 Bob | …". Each test
 * starts its own Fixture in a JUnit temporary folder and closes it with try-with-resources, so no
 * balances carry over between tests. The helpers slots, dyes and title are the only readers of
 * screen state, and most assertions pass the slot list as their failure message so the whole
 * screen is printed.
 */
package net.lorletix.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

class MenusTest {

    @TempDir
    Path folder;

    private static List<String> slots(Player player) {
        return Screens.list(player.getOpenInventory().getTopInventory());
    }

    /**
     * Counts slots whose text contains "_DYE"; in the history menu each ledger entry is a dye
     * icon, so this is the number of entries on the current page.
     */
    private static long dyes(Player player) {
        return slots(player).stream().filter(s -> s.contains("_DYE")).count();
    }

    /**
     * The first screen line is the menu title, in brackets; an empty screen gives "".
     */
    private static String title(Player player) {
        return Screens.screen(player).lines().findFirst().orElse("");
    }

    @Test
    void baltopMenuRanksSharesAndOwnTileAndConsoleList() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            f.join("Bob");
            // Carl is hidden from the ranking, yet his balance still counts toward the circulation
            // total.
            f.join("Carl").setPermission("shadoweconomy.baltop.hide", true);
            // Going by the assertions, each player joins with 100 $, so Bob ends at 200, Carl at
            // 150 and Alice at 100, 450 in all; Bob's share is 200/450 = 44.4% and Alice's 100/450
            // = 22.2%.
            f.console("eco give Bob 100");
            f.console("eco give Carl 50");
            f.server.server().getAsyncScheduler().runTimersNow(f.server.plugin()); // the baltop refresh timer
            f.run(alice, "baltop");
            assertEquals("[Top balances - Coin]", title(alice));
            List<String> shown = slots(alice);
            assertTrue(shown.containsAll(List.of("10: GOLD_BLOCK x1 | #1 Bob | Balance: 200 $ | Share: 44.4%",
                    "11: IRON_BLOCK x2 | #2 Alice | Balance: 100 $ | Share: 22.2%",
                    "47: PLAYER_HEAD x1 | Your position | Rank: #2 | Balance: 100 $ | In circulation: 450 $")), shown.toString());
            // Slot 12 would hold a third rank; it is empty and Carl appears nowhere, so Alice
            // stays #2 and the next rank is not filled by a hidden player.
            assertTrue(shown.stream().noneMatch(s -> s.startsWith("12:") || s.contains("Carl")), shown.toString());
            // The console cannot open a menu, so it gets the same ranking as plain text lines.
            assertEquals(List.of("Richest players (Coin)", "#1 Bob - 200 $", "#2 Alice - 100 $", "Total in circulation: 450 $"),
                    f.console("baltop"));
            assertEquals(List.of("Unknown currency: gems"), f.console("baltop gems"));

            // A second ranked currency, as a module registers one: the switch cycles to it; empty, /balance hides it.
            f.core.currencies().register(new Currency("gems", "Gem", "Gems", "G", "#55FFFF", 0,
                    BigDecimal.ZERO, BigDecimal.ZERO, true, true, null));
            // Alice holds no gems yet, so /balance leaves the Gem line out until the give below.
            assertEquals(List.of("Your balances:", " • Coin: 100 $ "), f.run(alice, "balance"));
            f.console("eco give Alice 3 gems");
            assertEquals(List.of("Your balances:", " • Coin: 100 $ ", " • Gem: 3 G "), f.run(alice, "balance"));
            // The ranking is rebuilt directly so the gem ranking exists before the menu opens.
            f.core.baltop().refresh();
            f.run(alice, "baltop");
            // Slot 51 names the current currency, and each left click moves to the next one; with
            // two ranked currencies, the second click returns to Coin.
            assertTrue(slots(alice).contains("51: COMPARATOR x1 | Switch currency | Now: Coin | Click to switch currency"));
            f.click(alice, 51, ClickType.LEFT);
            assertEquals("[Top balances - Gem]", title(alice));
            // Alice is the only gem holder, so her share is 3/3 = 100.0%.
            assertTrue(slots(alice).contains("10: GOLD_BLOCK x1 | #1 Alice | Balance: 3 G | Share: 100.0%"), slots(alice).toString());
            f.click(alice, 51, ClickType.LEFT);
            assertEquals("[Top balances - Coin]", title(alice));
        }
    }

    @Test
    void historyMenuPagesThroughTheLedgerOfSelfOrOthers() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            // There are 29 gives, yet the header below counts 30, so the ledger already holds one
            // entry from before them.
            for (int i = 1; i <= 29; i++) f.console("eco give Alice " + i);
            f.run(alice, "transactions");
            // The history is loaded off the main thread, so until polls for the header tile
            // instead of checking at once.
            f.until(() -> slots(alice).contains("47: PAPER x1 | History | 30 transactions"));
            assertEquals("[History - Alice]", title(alice));
            // A page holds 28 entries: page one shows 28 dyes and page two the remaining 30 - 28 =
            // 2.
            assertEquals(28, dyes(alice));
            assertTrue(slots(alice).stream().anyMatch(s -> s.contains("LIME_DYE x1 | +29 $ | Type: ADMIN_GIVE | With: - | Note: admin:CONSOLE")));
            // Slot 53 turns to the next page, which then offers the arrow back at slot 45.
            f.click(alice, 53, ClickType.LEFT);
            f.until(() -> dyes(alice) == 2);
            assertTrue(slots(alice).contains("45: ARROW x1 | Previous page (1/2)"), slots(alice).toString());

            Player bob = f.join("Bob");
            // Without the permission, Bob's first reply names the permission he lacks; making him
            // an operator lets the same command open Alice's history.
            assertTrue(f.run(bob, "transactions Alice").get(0).contains("shadoweconomy.transactions.others"));
            bob.setOp(true);
            f.run(bob, "transactions Alice");
            assertEquals("[History - Alice]", title(bob));
        }
    }

    @Test
    void walletMenuShowsTilesAndOpensHistoryBaltopShopAndCloses() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            f.run(alice, "wallet");
            assertEquals("[Wallet]", title(alice));
            assertTrue(slots(alice).containsAll(List.of("13: GOLD_NUGGET x1 | Coin | Balance: 100 $ | Held: 0 $ | Rank: #- | Payable: yes",
                    "22: PLAYER_HEAD x1 | Alice | Wallets: 1 | Net worth: 100 $")), slots(alice).toString());
            // Slots 32 and 33 stay empty while the market and finance modules are off; they are
            // enabled below.
            assertTrue(slots(alice).stream().noneMatch(s -> s.startsWith("32:") || s.startsWith("33:")));
            // The wallet is reopened before each click because the click replaces it with the
            // target menu.
            for (String[] button : new String[][]{{"29", "[History - Alice]"}, {"30", "[Top balances - Coin]"}, {"31", "[Shop]"}}) {
                f.run(alice, "wallet");
                f.click(alice, Integer.parseInt(button[0]), ClickType.LEFT);
                assertEquals(button[1], title(alice));
            }
            f.enable("market");
            f.enable("finance");
            for (String[] button : new String[][]{{"32", "[Market"}, {"33", "[Finance"}}) {
                f.run(alice, "wallet");
                f.click(alice, Integer.parseInt(button[0]), ClickType.LEFT);
                // Only the start of the title is compared, since these titles continue after the
                // module name.
                assertTrue(title(alice).startsWith(button[1]), title(alice));
            }
            f.run(alice, "wallet");
            // Slot 40 closes the wallet; afterwards the top inventory's holder is the player,
            // which the test takes to mean no menu is open.
            f.click(alice, 40, ClickType.LEFT);
            assertEquals(alice, alice.getOpenInventory().getTopInventory().getHolder());
        }
    }
}
