/*
 * Buys a permission from the token shop menu and checks that the buyer then holds it, granted
 * through the permissions plug-in by a console command, and that the buyer's coins fell from 100
 * to 75.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import net.lorletix.economy.Fixture;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSHOP-BUY's permission reward: the console runs LuckPerms' "lp user ... permission set ..." for the buyer. */
class SpecialShopPermissionTest {

    @TempDir
    Path folder;

    @Test
    void buyingAPermissionGrantsItThroughLuckPerms() throws Exception {
        try (Fixture fx = Fixture.start(folder, "LuckPerms")) {
            Player alice = fx.join("Alice");
            assertFalse(alice.hasPermission("essentials.nick"));
            fx.run(alice, "tokenshop");
            // A left click on slot 22 of the opened menu makes the purchase.
            fx.click(alice, 22, ClickType.LEFT);
            // Two ticks let the console command that grants the permission run before the check.
            fx.server.tick(2);
            // On failure the console output is shown, where the grant command's result can be
            // read.
            assertTrue(alice.hasPermission("essentials.nick"), fx.server.console().shown().toString());
            // compareTo is used so that 75 and 75.00 count as equal whatever their scale.
            assertEquals(0, new BigDecimal("75").compareTo(fx.core.economy().balance(alice.getUniqueId().toString(), "coins")));
        }
    }
}
