/*
 * Checks how a chest shop shows its stock above the chest in two ways. When the hub plug-in is
 * installed, the label goes to the hub's hologram service under a key made from the world and the
 * sign's block. Otherwise the plug-in spawns its own item and text display entities. Both display
 * tests build the same shop through openShop, check what appeared, then remove the shop by command
 * and check it is all gone. The last test checks that tagged displays spawned while the plug-in is
 * disabled are deleted when it enables, and untagged ones are left.
 */
package net.lorletix.economy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.essentials.Holograms;
import net.lorletix.essentials.ShadowEssentials;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Acts;

/** INT-HOLO: a chest shop's stock hologram, through the hub's hologram service or as display entities. */
class HologramBridgeTest {

    @TempDir
    Path folder;

    /** Alice opens a diamond shop on a chest at 0 64 3 and stands looking at it. */
    private static Block openShop(Fixture fx, Player alice) {
        World world = alice.getWorld();
        Block chest = world.getBlockAt(0, 64, 3);
        chest.setType(Material.CHEST);
        ((Container) chest.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 10));
        Block sign = world.getBlockAt(0, 65, 3);
        // The sign sits one block above the chest, at 0 65 3; the hub key and the hologram height
        // checked later come from this block, not from the chest.
        sign.setType(Material.OAK_SIGN);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        // A cancelled sign event means the shop was refused; the message then lists what the
        // player was told, to show why.
        assertFalse(Acts.sign(alice, sign, "[Shop]", "10", "5", "2").isCancelled(), alice.shown().toString());
        // Two ticks let scheduled work from the shop creation finish before anything is looked at.
        fx.server.tick(2);
        Acts.lookAt(alice, chest);
        return chest;
    }

    @Test
    void throughTheHubWhenInstalled() throws Exception {
        try (Fixture fx = Fixture.start(folder, "ShadowEssentials")) {
            Player alice = fx.join("Alice");
            // The hub is taken from the plugin manager and cast, so the test reads the same
            // hologram map the bridge writes to.
            Holograms hub = ((ShadowEssentials) fx.server.server().getPluginManager().getPlugin("ShadowEssentials")).holograms();
            openShop(fx, alice);
            // The key joins the plug-in id, the world name and the sign coordinates 0, 65 and 3.
            Holograms.Hologram holo = hub.all().get("shadoweconomy_world_0_65_3");
            assertTrue(holo.lines().contains("icon:DIAMOND"), holo.lines().toString());
            assertTrue(holo.lines().stream().anyMatch(line -> line.contains("10 $")), holo.lines().toString());
            // The hologram's height equals the sign's Y of 65, within a tolerance of 1e-9.
            assertEquals(65.0, holo.location().getY(), 1e-9);
            // With the hub present no text display is spawned as well, so the two ways never run
            // side by side here.
            assertTrue(alice.getWorld().getEntities().stream().noneMatch(e -> e instanceof TextDisplay), "no native hologram");

            fx.run(alice, "chestshop remove");
            // Two ticks let the removal reach the hub before its map is checked for emptiness.
            fx.server.tick(2);
            assertTrue(hub.all().isEmpty(), hub.all().toString());
        }
    }

    @Test
    void displayEntitiesWithoutTheHub() throws Exception {
        try (Fixture fx = Fixture.start(folder)) {
            Player alice = fx.join("Alice");
            openShop(fx, alice);
            List<Entity> shown = alice.getWorld().getEntities();
            assertTrue(shown.stream().anyMatch(e -> e instanceof ItemDisplay), shown.toString());
            assertTrue(shown.stream().anyMatch(e -> e instanceof TextDisplay), shown.toString());

            fx.run(alice, "chestshop remove");
            fx.server.tick(2);
            // After removal neither kind of display may be left in the world.
            assertTrue(alice.getWorld().getEntities().stream().noneMatch(e -> e instanceof ItemDisplay || e instanceof TextDisplay));
        }
    }

    /** Displays tagged by the plug-in that outlived it (a crash, a plug-in reload) are removed when it enables. */
    @Test
    void leftoverDisplaysAreRemovedAtEnable() throws Exception {
        try (Fixture fx = Fixture.start(folder)) {
            PluginManager plugins = fx.server.server().getPluginManager();
            // The plug-in is disabled first, so the tagged display spawned next exists only while
            // it is off.
            plugins.disablePlugin(fx.server.plugin());
            World world = fx.server.server().getWorld("world");
            // The key is built from the plug-in and "display"; a byte value under it is the tag
            // that marks a display as the plug-in's own.
            NamespacedKey key = new NamespacedKey(fx.server.plugin(), "display");
            TextDisplay stray = world.spawn(new Location(world, 0, 64, 0), TextDisplay.class,
                    d -> d.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1));
            // This display has no tag and so must survive the enable.
            TextDisplay foreign = world.spawn(new Location(world, 0, 64, 0), TextDisplay.class, d -> { });
            plugins.enablePlugin(fx.server.plugin());
            assertTrue(fx.server.plugin().isEnabled());
            // Only the untagged display is left among the text displays.
            assertEquals(List.of(foreign), world.getEntities().stream().filter(e -> e instanceof TextDisplay).toList());
            // The tagged one is no longer valid, that is, it was removed from the world.
            assertFalse(stray.isValid());
        }
    }
}
