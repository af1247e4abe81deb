/*
 * Starts the fixture with the market switched on in config.yml but without calling
 * enable("market"). It checks that no market service exists and that none of the ah, auction or
 * auctionhouse commands is registered.
 */
package net.lorletix.economy.market;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lorletix.economy.Fixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketGateTest {

    @TempDir
    Path folder;

    @Test
    void freeTierNeverCreatesTheMarket() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            assertTrue(f.core.settings().market(), "the module is switched on in config.yml");
            assertNull(f.core.market());
            for (String name : new String[] {"ah", "auction", "auctionhouse"}) {
                assertNull(f.server.server().getCommands().get(name), name);
            }
        }
    }
}
