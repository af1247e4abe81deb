/*
 * Checks the Vault Economy the plug-in registers: the balances other plug-ins see, the mapping of
 * transaction results to Vault responses, and accounts under names no player has. It also checks a
 * late registration when Vault enables after the plug-in, and that disabling the plug-in drops it.
 * The default currency starts each new player at 100, with two decimal places.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.lorletix.economy.Fixture;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PluginLoader;
import standin.TestServer;

class VaultEconomyTest {

    @TempDir
    Path folder;

    /** INT-VAULT: another plug-in moves money through Vault's Economy. */
    @Test
    void vaultEconomyServesOtherPlugins() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Server server = f.server.server();
            // Highest priority means a plain load of Economy returns this provider over any other
            // registered one.
            assertEquals(ServicePriority.Highest, server.getServicesManager().getRegistration(Economy.class).getPriority());
            Economy vault = server.getServicesManager().load(Economy.class);
            Player alice = f.join("Alice");
            assertEquals(100, vault.getBalance(alice));
            assertTrue(vault.has(alice, 100));
            // 100.01 is one hundredth over the balance of 100.
            assertFalse(vault.has(alice, 100.01));

            EconomyResponse in = vault.depositPlayer(alice, 50);
            assertEquals(ResponseType.SUCCESS, in.type);
            // The response repeats the amount and gives the new balance, 100 plus 50, that is 150.
            assertEquals(50, in.amount);
            assertEquals(150, in.balance);
            // The overload with a world name moves the same wallet: 150 minus 30 gives 120.
            EconomyResponse out = vault.withdrawPlayer(alice, "world", 30);
            assertTrue(out.transactionSuccess());
            assertEquals(120, out.balance);
            // A lookup by the player's name finds the same account as by the player.
            assertEquals(120, vault.getBalance("Alice"));

            assertEquals("Coin", vault.currencyNameSingular());
            assertEquals("Coins", vault.currencyNamePlural());
            // Two fractional digits make 0.01 the smallest unit, which the dust checks in the next
            // test rely on.
            assertEquals(2, vault.fractionalDigits());
            assertTrue(vault.format(5).contains("$"));
            // The plug-in's own balance command shows the same 120.
            assertTrue(f.run(alice, "balance").stream().anyMatch(line -> line.contains("120")));
        }
    }

    /** TxResult → EconomyResponse: short funds, negative, zero, balance limit, name accounts, no banks. */
    @Test
    void failuresMapToVaultResponses() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Economy vault = f.server.server().getServicesManager().load(Economy.class);
            Player alice = f.join("Alice");

            // 130 from 100 fails: nothing is moved, so the amount is 0 and the balance stays 100,
            // and the message names the 30 that is missing.
            EconomyResponse shortFunds = vault.withdrawPlayer(alice, 130);
            assertEquals(ResponseType.FAILURE, shortFunds.type);
            assertEquals(0, shortFunds.amount);
            assertEquals(100, shortFunds.balance);
            assertTrue(shortFunds.errorMessage.startsWith("Insufficient funds: missing") && shortFunds.errorMessage.contains("30"),
                    shortFunds.errorMessage);
            assertEquals(ResponseType.FAILURE, vault.depositPlayer(alice, -1).type);
            assertEquals(ResponseType.FAILURE, vault.withdrawPlayer(alice, -1).type);
            // 0.001 is below the smallest unit of 0.01, so it is refused, not rounded to zero.
            EconomyResponse dust = vault.withdrawPlayer(alice, 0.001);
            assertEquals(ResponseType.FAILURE, dust.type);
            assertEquals("amount below the smallest unit", dust.errorMessage);
            assertEquals("amount below the smallest unit", vault.depositPlayer(alice, 0.001).errorMessage);
            // A zero withdrawal succeeds and leaves the balance at 100.
            EconomyResponse zero = vault.withdrawPlayer(alice, 0);
            assertEquals(ResponseType.SUCCESS, zero.type);
            assertEquals(100, zero.balance);

            // A name no player has is a stable account of its own (a town, a faction...).
            assertTrue(vault.depositPlayer("Town_Rivers", 40).transactionSuccess());
            // The name account holds exactly the 40 deposited.
            assertEquals(40, vault.getBalance("Town_Rivers"));
            assertTrue(vault.hasAccount("Town_Rivers"));
            // ...whatever the server's default locale (a Turkish one lower-cases I to a dotless i)
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.forLanguageTag("tr"));
            try {
                // The upper-case name must reach the same account of 40 under a Turkish default
                // locale.
                assertEquals(40, vault.getBalance("TOWN_RIVERS"));
            } finally {
                // The default locale is restored even on failure, so it does not leak into later
                // tests.
                Locale.setDefault(locale);
            }
            // The name account is separate from the player's own 100.
            assertEquals(100, vault.getBalance(alice));

            assertFalse(vault.hasBankSupport());
            assertEquals(ResponseType.NOT_IMPLEMENTED, vault.bankBalance("Town_Rivers").type);

            // The limit is set to 150 and the files are reloaded; 100 plus 60 would be 160, so the
            // deposit fails and the balance stays 100.
            f.edit("currencies.yml", "max-balance: 0", "max-balance: 150");
            f.console("eco reload");
            EconomyResponse limit = vault.depositPlayer(alice, 60);
            assertEquals(ResponseType.FAILURE, limit.type);
            assertEquals(100, limit.balance);
            assertEquals("Balance limit reached", limit.errorMessage);
            assertEquals(100, vault.getBalance(alice));
        }
    }

    /** INT-VAULT without Vault, then Vault enabling later (logged again 60 ticks after enable); INT-SUITE-STATUS with none of the suite installed. */
    @Test
    void registersWhenVaultArrivesLater() throws Exception {
        // A bare server, started without the test fixture, where Vault is not installed.
        try (TestServer server = TestServer.start(folder.toFile())) {
            Server bukkit = server.server();
            assertNull(bukkit.getServicesManager().getRegistration(Economy.class));
            List<String> status = server.console("eco status");
            assertTrue(status.contains(" • Vault: Vault not installed"), status.toString());
            assertTrue(status.contains(" • Placeholders: PlaceholderAPI not installed"), status.toString());
            // Each plug-in of the suite is listed as absent, indented under the status output.
            for (String name : List.of("ShadowEssentials", "ShadowPermissions", "ShadowRegions", "ShadowCrazyChest",
                    "ShadowSkyBlock", "ShadowControl", "ShadowCommand", "ShadowBattlePass", "ShadowGames")) {
                assertTrue(status.contains("   " + name + ": no"), status.toString());
            }

            // Collects log messages from the plug-in's logger until the handler is removed.
            List<String> logged = new CopyOnWriteArrayList<>();
            Handler log = new Handler() {
                @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            };
            server.plugin().getLogger().addHandler(log);
            // Loads Vault after the plug-in is up; the provider must register then, under the
            // plug-in's name.
            PluginLoader.placeholder(bukkit, "Vault");
            Economy vault = bukkit.getServicesManager().load(Economy.class);
            assertEquals("ShadowEconomy", vault.getName());
            assertTrue(server.console("eco status").contains(" • Vault: registered (coins)"));
            // Sixty ticks pass so the integrations line is logged again before the handler is
            // removed.
            server.tick(60);
            server.plugin().getLogger().removeHandler(log);
            assertTrue(logged.stream().anyMatch(line -> line.startsWith("Integrations: Vault=registered")), logged.toString());

            // Disabling the plug-in must take the Vault registration away.
            bukkit.getPluginManager().disablePlugin(server.plugin());
            assertNull(bukkit.getServicesManager().getRegistration(Economy.class));
        }
    }
}
