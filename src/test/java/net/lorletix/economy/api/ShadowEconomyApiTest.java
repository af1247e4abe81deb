/*
 * Exercises the public economy API the way another plug-in would reach it: loaded from the
 * services manager, used to move money between joined players, and watched through balance change
 * events. Each test starts a fresh server through Fixture on a temporary folder and closes it with
 * try-with-resources. Every player joins with 100 coins, so the expected figures below are traced
 * from that.
 */
package net.lorletix.economy.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.event.BalanceChangeEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadowEconomyApiTest {

    @TempDir
    Path folder;

    /** API-GET / API-META: another plug-in finds the API in the services manager; it leaves with the plug-in. */
    @Test
    void apiIsAServiceWhileEnabled() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            ShadowEconomyAPI api = f.server.server().getServicesManager().load(ShadowEconomyAPI.class);
            // The services-manager entry and the static accessor must be the same object.
            assertSame(api, ShadowEconomy.get());
            assertEquals("shadoweconomy", api.id());
            assertEquals(2, api.apiVersion());
            // Disabling the plug-in must withdraw the API; the fixture still closes the server
            // afterwards.
            f.server.server().getPluginManager().disablePlugin(f.server.plugin());
            assertFalse(ShadowEconomy.available());
        }
    }

    /** API-MONEY: balance, has, deposit, withdraw, transfer, formatting and the free tier's one currency. */
    @Test
    void moneyMovesThroughTheApi() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            ShadowEconomyAPI api = ShadowEconomy.get();
            UUID alice = f.join("Alice").getUniqueId();
            UUID bob = f.join("Bob").getUniqueId();
            assertEquals(100, api.balance(alice));
            // Alice goes 100 + 25.5 − 5.5 = 120, then gives 20 to Bob, which leaves her at 100 and
            // Bob at 120.
            assertTrue(api.deposit(alice, 25.5, "coins", "quest"));
            assertTrue(api.withdraw(alice, 5.5, "coins", null));
            assertTrue(api.transfer(alice, bob, 20, "coins", "gift"));
            assertEquals(100, api.balance(alice, "coins"));
            assertEquals(120, api.balance(bob));
            assertTrue(api.has(bob, 120, "coins"));
            // One hundredth above the balance already fails, so has is not rounded to whole coins.
            assertFalse(api.has(bob, 120.01, "coins"));

            assertEquals("coins", api.defaultCurrency());
            assertEquals(List.of("coins"), api.currencies());
            assertEquals("Coin", api.currencyDisplay("coins"));
            assertEquals("$", api.currencySymbol("coins"));
            // The grouping and decimal separators follow the locale, while the symbol stays after
            // the number in both.
            assertEquals("1.234,50 $", api.format(1234.5, "coins", Locale.GERMANY));
            assertEquals("1,234.50 $", api.format(1234.5, "coins", Locale.US));
        }
    }

    /** Refusals: amounts ≤ 0, no player, short funds, self transfer; an unknown currency (gems is Premium) is the default one. */
    @Test
    void refusalsAndCurrencyFallback() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            ShadowEconomyAPI api = ShadowEconomy.get();
            UUID alice = f.join("Alice").getUniqueId();
            UUID bob = f.join("Bob").getUniqueId();
            // Zero is refused just like a negative amount, and each refused call below must leave
            // both balances at 100.
            assertFalse(api.deposit(alice, 0, "coins", "x"));
            assertFalse(api.deposit(alice, -5, "coins", "x"));
            assertFalse(api.withdraw(alice, -5, "coins", "x"));
            assertFalse(api.transfer(alice, bob, -5, "coins", "x"));
            assertFalse(api.withdraw(null, 5, "coins", "x"));
            // 100.01 is one hundredth more than Alice holds.
            assertFalse(api.withdraw(alice, 100.01, "coins", "x"));
            assertFalse(api.transfer(alice, bob, 100.01, "coins", "x"));
            assertFalse(api.transfer(alice, alice, 5, "coins", "x"));
            assertEquals(100, api.balance(alice));
            assertEquals(100, api.balance(bob));

            // gems is not a currency here, so the deposit lands in coins, and reading gems reads
            // coins too: 100 + 7 = 107 for both.
            assertTrue(api.deposit(alice, 7, "gems", "x"));
            assertEquals(107, api.balance(alice, "coins"));
            assertEquals(107, api.balance(alice, "gems"));
            assertEquals("$", api.currencySymbol("gems"));
        }
    }

    /** API-EVT-BALANCE: a listener of another plug-in sees each change, async when made off the main thread. */
    @Test
    void balanceChangesReachListeners() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            // Events can arrive from a pool thread, so the list is a concurrent one.
            List<BalanceChangeEvent> seen = new CopyOnWriteArrayList<>();
            f.server.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(BalanceChangeEvent event) { seen.add(event); }
            }, f.server.server().getPluginManager().getPlugin("Vault"));
            ShadowEconomyAPI api = ShadowEconomy.get();
            UUID alice = f.join("Alice").getUniqueId();
            UUID bob = f.join("Bob").getUniqueId();
            // Drops any event delivered during setup so that the counts below start at zero.
            seen.clear();

            api.transfer(alice, bob, 30, "coins", "gift");
            // One transfer yields two events, the payer's first and then the payee's.
            assertEquals(2, seen.size());
            BalanceChangeEvent out = seen.get(0);
            assertEquals(alice.toString(), out.owner());
            assertEquals("coins", out.currency());
            assertEquals(0, out.before().compareTo(BigDecimal.valueOf(100)));
            assertEquals(0, out.after().compareTo(BigDecimal.valueOf(70)));
            assertEquals(0, out.delta().compareTo(BigDecimal.valueOf(-30)));
            assertEquals("PAY", out.type());
            assertEquals("gift", out.reason());
            // Called on the test's own thread, the event is synchronous; the next call, made from
            // a pool thread, must produce an asynchronous one.
            assertFalse(out.isAsynchronous());
            assertEquals(bob.toString(), seen.get(1).owner());
            assertEquals(0, seen.get(1).delta().compareTo(BigDecimal.valueOf(30)));

            assertTrue(CompletableFuture.supplyAsync(() -> api.withdraw(bob, 10, "coins", "tax")).get());
            BalanceChangeEvent async = seen.get(2);
            assertTrue(async.isAsynchronous());
            assertEquals("WITHDRAW", async.type());

            // A refused withdrawal fires no event, so the count stays at three.
            api.withdraw(alice, 1000, "coins", "too much");
            assertEquals(3, seen.size());
        }
    }
}
