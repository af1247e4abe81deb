/*
 * Drives the player-facing balance and pay commands through the shared Fixture, which starts the
 * plugin in a temporary folder, joins fake players, runs commands and returns the lines each
 * command showed. Each test starts its own Fixture and closes it through try-with-resources.
 * Config files are edited and then applied with a console "eco reload", so later assertions see
 * the new settings. Balances are read straight from the economy service to check what the chat
 * messages claim.
 */
package net.lorletix.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalancePayTest {

    @TempDir
    Path folder;

    /**
     * stripTrailingZeros plus toPlainString turns a stored 100.00 into "100" rather than "1E+2",
     * so the assertions compare plain whole numbers.
     */
    private static String coins(Fixture f, Player p) {
        return f.core.economy().balance(p.getUniqueId().toString(), "coins").stripTrailingZeros().toPlainString();
    }

    @Test
    void balanceOwnCurrencyAndOtherOfflinePlayer() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            Player bob = f.join("Bob");
            // Alice is not op yet, so this give is refused and Bob keeps only his starting balance
            // until the op give below.
            f.run(alice, "eco give Bob 5"); // not an admin: refused
            assertEquals(List.of("Your balances:", " • Coin: 100 $ "), f.run(alice, "balance"));
            assertEquals(List.of("You have 100 $ Coin."), f.run(alice, "bal coins"));
            assertTrue(f.run(alice, "balance Bob").get(0).contains("shadoweconomy.balance.others"));
            f.server.quit(bob);
            alice.setOp(true);
            f.run(alice, "eco give Bob 5");
            // 105 is the starting 100 plus the single give of 5 that Alice made as op; the
            // lowercase "bob" also resolves while Bob is offline.
            assertEquals(List.of("Balances of Bob:", " • Coin: 105 $ "), f.run(alice, "balance bob"));
            assertEquals(List.of("Bob has 105 $ Coin."), f.run(alice, "balance Bob coins"));
            assertEquals(List.of("Unknown currency: gems"), f.run(alice, "balance Bob gems"));
            assertEquals(List.of("Unknown player: Nobody"), f.run(alice, "balance Nobody"));
            // An undefined default is created, and the free tier still keeps one currency.
            f.edit("currencies.yml", "default: coins", "default: gold");
            f.console("eco reload");
            // Alice now lists only the newly created default currency at 0, so the coins balance
            // no longer appears in her list.
            assertEquals(List.of("Your balances:", " • Coins: 0 $ "), f.run(alice, "balance"));
            assertEquals(List.of("Unknown currency: gems"), f.run(alice, "balance Alice gems"));
        }
    }

    @Test
    void payChecksMinimumAndCooldownThenConfirmsLargeAmountsAndWithholdsTax() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            Player bob = f.join("Bob");
            assertEquals(List.of("You paid 10 $ to Bob. Balance: 90 $ "), f.run(alice, "pay Bob 10"));
            assertTrue(bob.shown().contains("You received 10 $ from Alice."), bob.shown().toString());
            // The cooldown is still 3s in the default config, so a second payment straight after
            // the first is answered with a wait message.
            assertTrue(f.run(alice, "pay Bob 5").get(0).startsWith("Wait "));
            // These replies come straight after the cooldown was hit, yet the test expects the
            // validation messages, so they are reported ahead of the wait.
            assertEquals(List.of("The minimum payment is 1 $."), f.run(alice, "pay Bob 0.5"));
            // Alice holds 90 after paying 10, so 1000 leaves 910 missing.
            assertEquals(List.of("Not enough money. Missing: 910 $"), f.run(alice, "pay Bob 1000"));
            assertEquals(List.of("You cannot pay yourself."), f.run(alice, "pay Alice 5"));

            f.edit("config.yml", "tax-percent: 0", "tax-percent: 10");
            f.edit("config.yml", "confirm-above: 100000", "confirm-above: 50");
            f.edit("config.yml", "cooldown: 3s", "cooldown: 0s");
            f.console("eco reload");
            List<String> asked = f.run(alice, "pay Bob 60");
            assertEquals("Pay 60 $ to Bob?", asked.get(0));
            // Above confirm-above the payment only asks, so nothing is debited before the button
            // is pressed.
            assertEquals("90", coins(f, alice));
            assertTrue(f.button(alice, "[Confirm]"));
            // With 10% tax on 60, Alice is debited 60 (90 to 30), Bob gets 54 and the 6 withheld
            // is shown after the balance.
            assertTrue(alice.shown().contains("You paid 54 $ to Bob. Balance: 30 $ 6 $"), alice.shown().toString());
            assertEquals("30", coins(f, alice));
            // Bob had 100 + 10 from the first payment, plus 54 after tax, giving 164.
            assertEquals("164", coins(f, bob));
            // The confirmation is used up by the first click, so a second click finds no button.
            assertFalse(f.button(alice, "[Confirm]"));

            f.run(alice, "pay Bob 55");
            assertTrue(f.button(alice, "[Cancel]"));
            assertEquals("Cancelled.", alice.shown().get(alice.shown().size() - 1));
            // Cancelling leaves Alice's balance untouched at 30.
            assertEquals("30", coins(f, alice));
        }
    }
}
