/*
 * Checks which region back end is chosen when region plug-ins are installed, and that build
 * permission follows region membership. The shared helper defines one region with one member and
 * asks the bridge about a member, an outsider inside the region, an outsider outside it, and an
 * admin.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** INT-REGIONS: the region system is detected at start and asked whether a player may build. */
class RegionBridgeTest {

    @TempDir
    Path folder;

    /** Runs on a fixture with the region "plot" at 0..10 and Alice as its only member; checks the build answers. */
    private static void assertBuildRules(Fixture fx, String mode) {
        RegionBridge regions = fx.core.regions();
        assertEquals(mode, regions.modeName());
        // The status output must name the chosen system; the display name is picked from the mode.
        assertTrue(fx.console("eco status").stream().anyMatch(line -> line.contains(mode.equals("shadowregions") ? "ShadowRegions" : "WorldGuard")));
        // Defines "plot" as the box from 0 60 0 to 10 70 10.
        fx.console("region define plot 0 60 0 10 70 10");
        fx.console("region addmember plot Alice");
        Player alice = fx.join("Alice");
        Player bob = fx.join("Bob");
        // The point 5.5 64 5.5 lies inside the box on every axis.
        Location inside = new Location(alice.getWorld(), 5.5, 64, 5.5);
        assertTrue(regions.canBuild(alice, inside));
        assertFalse(regions.canBuild(bob, inside));
        // X is 20, past the box's upper X of 10, so the outsider may build there.
        assertTrue(regions.canBuild(bob, new Location(alice.getWorld(), 20, 64, 5)));
        bob.setPermission("shadoweconomy.admin", true);
        // Admin permission lets the outsider build inside the region too, with membership
        // unchanged.
        assertTrue(regions.canBuild(bob, inside), "admins step over the region system");
    }

    @Test
    void shadowRegionsIsPreferred() throws Exception {
        // Both systems are installed and the preferred one is listed last, so the choice does not
        // follow this list's order.
        try (Fixture fx = Fixture.start(folder, "WorldGuard", "ShadowRegions")) {
            assertBuildRules(fx, "shadowregions");
            // Y is 60, the region's lower edge, so a point on the boundary counts as inside.
            Location inside = new Location(fx.server.server().getWorld("world"), 1, 60, 1);
            assertEquals(List.of("plot"), fx.core.regions().regionsAt(inside));
            assertTrue(fx.core.regions().isMember(fx.server.server().getPlayerExact("Alice"), inside));
            assertFalse(fx.core.regions().isMember(fx.server.server().getPlayerExact("Bob"), inside));
        }
    }

    @Test
    void worldGuardAlone() throws Exception {
        // With only one system installed, the same build rules must come out in the "worldguard"
        // mode.
        try (Fixture fx = Fixture.start(folder, "WorldGuard")) {
            assertBuildRules(fx, "worldguard");
        }
    }
}
