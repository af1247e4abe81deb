/*
 * Checks the economy placeholders by running the server's setPlaceholders on strings holding
 * several of them and comparing the whole result. The first test fixes the default locale to US
 * while it runs and restores it in finally. The second checks the keys left untouched and the
 * fallbacks used for missing data or a null player.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Locale;

import net.lorletix.economy.Fixture;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyExpansionTest {

    @TempDir
    Path folder;

    /** INT-PAPI: the expansion's placeholders filled through the server's setPlaceholders. */
    @Test
    void placeholdersShowTheEconomy() throws Exception {
        // Amount formats such as "150.00" follow the default locale, so it is pinned for the
        // assertions and put back afterwards.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try (Fixture f = Fixture.start(folder)) {
            Server server = f.server.server();
            Player alice = f.join("Alice");
            Player bob = f.join("Bob");
            f.console("eco give Bob 50");
            // Rank and baltop placeholders read the refreshed ranking, so it is built before they
            // are queried.
            f.core.baltop().refresh();

            assertEquals("150 $ | 150.00 | 150 $ | Coin $", server.setPlaceholders(bob,
                    "%shadoweconomy_balance% | %shadoweconomy_balance_raw% | %shadoweconomy_balance_COINS% | %shadoweconomy_currency% %shadoweconomy_symbol%"));
            // The inner call fills in Alice's rank first: Bob at 150 is 1, Alice at 100 is 2, and
            // 250 $ circulates.
            assertEquals("1 2 250 $", server.setPlaceholders(bob,
                    "%shadoweconomy_rank% " + server.setPlaceholders(alice, "%shadoweconomy_rank%") + " %shadoweconomy_circulating%"));
            // There is no third rank, so its name reads "-" and its amount "0 $".
            assertEquals("Bob 150 $ - 0 $", server.setPlaceholders(alice,
                    "%shadoweconomy_baltop_name_1% %shadoweconomy_baltop_amount_1% %shadoweconomy_baltop_name_3% %shadoweconomy_baltop_amount_3%"));
            assertEquals("250 $ 100 $ 100 $", server.setPlaceholders(alice,
                    "%shadoweconomy_shop_buy_diamond% %shadoweconomy_shop_sell_diamond% %shadoweconomy_networth%"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Unknown keys, Premium modules absent, a Premium currency, bad positions and no player. */
    @Test
    void unknownPlaceholdersStayOrFallBack() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Server server = f.server.server();
            Player alice = f.join("Alice");
            String untouched = "%shadoweconomy_nothing% %shadoweconomy_market_total% %shadoweconomy_rig_count% %shadoweconomy_asset_btc% %other_balance%";
            // These keys are not resolved, so the text comes back unchanged.
            assertEquals(untouched, server.setPlaceholders(alice, untouched));
            assertEquals("[] [] [-]", server.setPlaceholders(alice,
                    "[%shadoweconomy_balance_gems%] [%shadoweconomy_baltop_name_x%] [%shadoweconomy_shop_buy_nothing%]"));
            // With no player, balance and net worth are empty, the raw balance is 0 and the rank
            // is "-".
            assertEquals("[] [0] [-] []", server.setPlaceholders(null,
                    "[%shadoweconomy_balance%] [%shadoweconomy_balance_raw%] [%shadoweconomy_rank%] [%shadoweconomy_networth%]"));
        }
    }
}
