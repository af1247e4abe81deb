/*
 * Checks the hub's economy API as served by this plug-in. The provider is loaded from Bukkit's
 * services manager, and its withdrawals, deposits and holds must move the same wallet the
 * plug-in's own economy reads. A hold sets money aside until it is committed or released. The
 * second test starts the hub after this plug-in and checks the announcement and the provider still
 * arrive, and that a hub disabled and enabled again ends with one registration.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.economy.Fixture;
import net.lorletix.essentials.ShadowEssentials;
import net.lorletix.essentials.api.economy.EconomyHold;
import net.lorletix.essentials.api.economy.EconomyProvider;
import net.lorletix.essentials.api.economy.EconomyResult;
import net.lorletix.essentials.api.suite.SuiteRegistry;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PluginLoader;

class SuiteBridgeTest {

    @TempDir
    Path folder;

    /** INT-SUITE-ECON: the hub's economy provider is ShadowEconomy's, and it moves the wallet. */
    @Test
    void providerRegisteredWithTheHubMovesTheBalance() throws Exception {
        try (Fixture fx = Fixture.start(folder, "ShadowEssentials")) {
            UUID alice = fx.join("Alice").getUniqueId();
            // The provider comes from Bukkit's services manager, as any other plug-in would get
            // it.
            EconomyProvider provider = Bukkit.getServicesManager().load(EconomyProvider.class);
            assertEquals("shadoweconomy", provider.id());
            assertTrue(provider.available());
            assertEquals("coins", provider.defaultCurrency());

            // Withdrawing 30 from the starting 100 leaves the 70 checked next.
            assertTrue(fx.console("suite withdraw Alice 30").get(0).startsWith("Success"));
            assertEquals(List.of("70 $"), fx.console("suite balance Alice"));
            assertEquals(0, new BigDecimal("70").compareTo(fx.core.economy().balance(alice.toString(), "coins")));
            // Asking 100 from a balance of 70 fails with 30 missing, that is 100 minus 70.
            EconomyResult refused = provider.withdraw(alice, "coins", new BigDecimal("100"), "test").join();
            assertEquals(0, new BigDecimal("30").compareTo(assertInstanceOf(EconomyResult.InsufficientFunds.class, refused).missing()));
            // Depositing 5 brings the balance to 75, the base for the holds below.
            provider.deposit(alice, "coins", new BigDecimal("5"), "test").join();

            // The hold sets 50 of the 75 aside.
            EconomyHold hold = provider.hold(alice, "coins", new BigDecimal("50")).join();
            assertTrue(hold.isSuccess());
            // Only 25 is not yet held, so a second hold of 50 fails.
            assertFalse(provider.hold(alice, "coins", new BigDecimal("50")).join().isSuccess(), "the first hold keeps 50 aside");
            // Committing takes the held 50, leaving 75 minus 50, that is 25.
            EconomyResult.Success paid = assertInstanceOf(EconomyResult.Success.class, hold.commit("test").join());
            assertEquals(0, new BigDecimal("25").compareTo(paid.balance()));
            // The cached balance agrees with the committed one without waiting on a future.
            assertEquals(0, new BigDecimal("25").compareTo(provider.cachedBalance(alice, "coins").orElseThrow()));
            // A hold of 20 that is released takes nothing, so the balance stays 25.
            provider.hold(alice, "coins", new BigDecimal("20")).join().release().join();
            assertEquals(0, new BigDecimal("25").compareTo(provider.balance(alice, "coins").join()));
        }
    }

    /** INT-SUITE-ANNOUNCE: a hub enabled after ShadowEconomy still gets the provider and the announcement. */
    @Test
    void announcesToAHubThatStartsLater() throws Exception {
        try (Fixture fx = Fixture.start(folder)) {
            // Before the hub exists, the status output reports that there is none.
            assertTrue(fx.console("eco status").stream().anyMatch(line -> line.contains("no hub")));
            // Loads the hub now, after this plug-in is already enabled.
            ShadowEssentials hub = (ShadowEssentials) PluginLoader.placeholder(fx.server.server(), "ShadowEssentials");

            // Takes the first announced entry.
            SuiteRegistry.PluginInfo info = hub.core().suite().announced().iterator().next();
            assertEquals("shadoweconomy", info.id());
            assertEquals("ShadowEconomy", info.displayName());
            assertEquals(fx.core.version(), info.version());
            assertEquals(1, info.apiVersion());
            assertEquals(List.of(EconomyProvider.class), info.provides());
            assertNotNull(Bukkit.getServicesManager().load(EconomyProvider.class));
            assertTrue(fx.console("eco status").stream().anyMatch(line -> line.contains("registered")));

            // a hub disabled and enabled again leaves no stale provider and gets exactly one new one
            Bukkit.getPluginManager().disablePlugin(hub);
            assertNull(Bukkit.getServicesManager().load(EconomyProvider.class));
            Bukkit.getPluginManager().enablePlugin(hub);
            // Counts only this plug-in's registrations for the provider type, so a second one
            // would show up as a count of 2.
            assertEquals(1, Bukkit.getServicesManager().getRegistrations(fx.server.plugin()).stream()
                    .filter(registration -> registration.getService() == EconomyProvider.class).count());
        }
    }
}
