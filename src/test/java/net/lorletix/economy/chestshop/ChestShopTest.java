/*
 * Tests chest shops end to end. Shops are made either by writing a sign on a chest or through a
 * command followed by the owner's menu, and trades happen by clicking the chest or its sign. The
 * tests cover the shop limit and the refusals, the protection of shop blocks against breaking,
 * blasts, hoppers and joined chests, the spinning hologram, and the check that defers to
 * protection plug-ins. Each test starts a fixture in which Alice and Bob hold 100 coins each in
 * one world. Most shops are a chest at y 64, z 3 with a sign on top.
 */
package net.lorletix.economy.chestshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.event.MarketTradeEvent;
import net.lorletix.economy.core.util.Items;

import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Acts;
import standin.Screens;

class ChestShopTest {

    @TempDir
    Path folder;

    private Fixture fx;
    private Player alice;
    private Player bob;
    private World world;

    @BeforeEach
    void start() throws Exception {
        fx = Fixture.start(folder);
        alice = fx.join("Alice");
        bob = fx.join("Bob");
        world = alice.getWorld();
    }

    @AfterEach
    void stop() { fx.close(); }

    /** A chest at (x, 64, 3) holding the stock, with a sign on top turned into a shop by the owner holding the item. */
    private Block signShop(Player owner, int x, int stock, String... lines) {
        Block chest = chest(x, stock);
        Block sign = world.getBlockAt(x, 65, 3);
        sign.setType(Material.OAK_SIGN);
        owner.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        Acts.sign(owner, sign, lines);
        owner.getInventory().setItemInMainHand(null);
        return chest;
    }

    private Block chest(int x, int stock) {
        Block chest = world.getBlockAt(x, 64, 3);
        chest.setType(Material.CHEST);
        // A stock of zero leaves the chest empty, which the server shop test relies on.
        if (stock > 0) inventory(chest).addItem(new ItemStack(Material.DIAMOND, stock));
        return chest;
    }

    private static Inventory inventory(Block block) { return ((Container) block.getState()).getInventory(); }

    /**
     * Counts the diamonds that match a plain single-diamond stack.
     */
    private static int diamonds(Inventory inventory) { return Items.count(inventory, new ItemStack(Material.DIAMOND)); }

    /** The hologram text above the block. */
    private String hologram(Block block) {
        StringBuilder text = new StringBuilder();
        // Searches a box above the block's centre where the text displays float, and appends the
        // text of each one found.
        for (Entity e : world.getNearbyEntities(block.getLocation().add(0.5, 1.5, 0.5), 0.6, 1.5, 0.6)) {
            if (e instanceof TextDisplay display) text.append(PlainTextComponentSerializer.plainText().serialize(display.text()));
        }
        return text.toString();
    }

    private ItemDisplay itemDisplay() {
        // Returns null when the world holds no item display, which the hologram test relies on.
        return (ItemDisplay) world.getEntities().stream().filter(e -> e instanceof ItemDisplay).findFirst().orElse(null);
    }

    @Test
    void signShopSellsAndBuysOneBundlePerClick() throws Exception {
        // The sign lines are the tag, a buy price of 10 with a B prefix, a sell price of 5 and a
        // bundle of 2.
        Block chest = signShop(alice, 0, 10, "[shop]", "B 10", "5", "2");
        assertTrue(alice.shown().contains("Shop created: 2x Diamond, buy 10 $, sell 5 $."), alice.shown().toString());
        Sign sign = (Sign) world.getBlockAt(0, 65, 3).getState();
        // The second sign line is rewritten to the item's name.
        assertEquals("Diamond", PlainTextComponentSerializer.plainText().serialize(sign.line(1)));
        // 45 ticks give the hologram time to appear.
        fx.server.tick(45);
        assertTrue(hologram(chest).contains("Diamond x2"), hologram(chest));

        // right-click on the sign buys a bundle: money to the owner, items out of the chest
        assertTrue(Acts.click(bob, world.getBlockAt(0, 65, 3), Action.RIGHT_CLICK_BLOCK).isCancelled());
        // The interact event on the sign comes back cancelled, and each side gets a message naming
        // the other.
        assertTrue(bob.shown().contains("You bought 2x Diamond for 10 $ from Alice."), bob.shown().toString());
        assertTrue(alice.shown().contains("Bob bought 2x Diamond for 10 $."), alice.shown().toString());
        // Bob goes 100 − 10 = 90 and Alice 100 + 10 = 110, while the chest drops from 10 to 8.
        assertEquals("90", fx.balance(bob));
        assertEquals("110", fx.balance(alice));
        assertEquals(2, diamonds(bob.getInventory()));
        assertEquals(8, diamonds(inventory(chest)));

        // left-click on the chest sells a bundle back
        Acts.click(bob, chest, Action.LEFT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("You sold 2x Diamond for 5 $ to Alice."), bob.shown().toString());
        // The sale runs the other way at the sell price: Bob 90 + 5 = 95, Alice 110 − 5 = 105, and
        // both diamonds go back into the chest.
        assertEquals("95", fx.balance(bob));
        assertEquals("105", fx.balance(alice));
        assertEquals(0, diamonds(bob.getInventory()));
        assertEquals(10, diamonds(inventory(chest)));

        // the shop and its counters outlive a restart
        fx.close();
        fx = Fixture.start(folder);
        alice = fx.join("Alice");
        // Revenue shows 10: the purchase counts, and the 5 paid out for Bob's sale is not
        // subtracted; 1/3 is one shop of the three allowed.
        assertEquals(List.of("Your chest shops (1/3)", " • Diamond at world 0 64 3, revenue 10 $"), fx.run(alice, "chestshop list"));
    }

    @Test
    void serverShopTradesWithoutStockOrOwnerMoney() {
        // An admin who sneaks while writing the sign makes a server shop.
        alice.setPermission("shadoweconomy.chestshop.admin", true);
        alice.setSneaking(true);
        // Zero stock is used because a server shop trades without the chest's contents.
        Block chest = signShop(alice, 0, 0, "[Shop]", "10", "4", "1");
        alice.setSneaking(false);
        assertTrue(alice.shown().contains("Server shop created: 1x Diamond, buy 10 $, sell 4 $."), alice.shown().toString());
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("You bought 1x Diamond for 10 $ from Server."), bob.shown().toString());
        // sneaking, a right click sells
        bob.setSneaking(true);
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("You sold 1x Diamond for 4 $ to Server."), bob.shown().toString());
        // Bob pays 10 and gets 4 back, Alice, who wrote the sign, is not paid, and the chest stays
        // empty.
        assertEquals("94", fx.balance(bob));
        assertEquals("100", fx.balance(alice));
        assertEquals(0, diamonds(inventory(chest)));
    }

    @Test
    void tradesAreRefusedWithoutMoneyStockItemsOrRoom() {
        // The buy price of 500 and the sell price of 300 are both beyond the 100 each player
        // starts with.
        Block chest = signShop(alice, 0, 1, "[Shop]", "500", "300", "1");
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("You cannot afford that."), bob.shown().toString());
        Acts.click(bob, chest, Action.LEFT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("You do not have the items."));
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND));
        Acts.click(bob, chest, Action.LEFT_CLICK_BLOCK);
        // Bob now has the diamond, but Alice's 100 cannot cover the 300 sale price.
        assertTrue(bob.shown().contains("The owner cannot afford to buy."));
        fx.run(fx.server.console(), "eco give Bob 1000");
        // 36 full stacks of stone fill every storage slot, so there is no room for a bought
        // diamond.
        for (int i = 0; i < 36; i++) bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("Your inventory is full."));
        bob.getInventory().clear();
        // API-EVT-MARKET: another plug-in vetoes the chest-shop sale; nothing moves
        boolean[] veto = {true};
        // Only chest-shop trades are vetoed, and only while veto[0] is true.
        fx.server.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(MarketTradeEvent event) { event.setCancelled(veto[0] && event.source() == MarketTradeEvent.Source.CHEST_SHOP); }
        }, fx.server.plugin());
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        // The vetoed purchase moves nothing, so Bob keeps 100 + 1,000.
        assertEquals("1100", fx.balance(bob));
        assertEquals(1, diamonds(inventory(chest)));
        veto[0] = false;
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        // The first purchase takes the only diamond (Bob 1,100 − 500 = 600, Alice 100 + 500 =
        // 600), and the second finds the chest empty.
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        assertTrue(bob.shown().contains("This shop is out of stock."), bob.shown().toString());
        assertEquals("600", fx.balance(alice));
        // a sign on no chest, or with neither price, makes no shop
        Block lone = world.getBlockAt(9, 64, 9);
        // No chest is placed under this sign.
        lone.setType(Material.OAK_SIGN);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        assertTrue(Acts.sign(alice, lone, "[Shop]", "1").isCancelled());
        assertTrue(alice.shown().contains("Place the sign on a chest."));
        chest(5, 1);
        world.getBlockAt(5, 65, 3).setType(Material.OAK_SIGN);
        // x is not a price and −3 is refused, so the sign has no valid price at all.
        assertTrue(Acts.sign(alice, world.getBlockAt(5, 65, 3), "[Shop]", "x", "-3").isCancelled());
        assertTrue(alice.shown().contains("That price is not valid."));
        // Only this test's first shop exists.
        assertEquals(1, fx.core.chestShops().count());
    }

    @Test
    void draftFromTheCommandIsSetUpInTheOwnersMenu() throws Exception {
        Block chest = chest(0, 10);
        Acts.lookAt(alice, chest);
        // The command makes an unconfigured draft for the chest being looked at and opens its
        // setup menu.
        assertEquals(List.of("Shop created. Open it to set the item and prices."), fx.run(alice, "chestshop create"));
        assertTrue(Screens.screen(alice).startsWith("[New shop]"), Screens.screen(alice));
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        // A draft cannot trade until it has an item and prices.
        assertTrue(bob.shown().contains("This shop is not set up yet."));

        // the item from the cursor, then the prices and the bundle through chat
        alice.setItemOnCursor(new ItemStack(Material.DIAMOND, 5));
        // Slot 13 takes the shop item from the cursor.
        fx.click(alice, 13, ClickType.LEFT);
        assertTrue(alice.shown().contains("Shop item set to Diamond."), alice.shown().toString());
        assertTrue(Screens.screen(alice).startsWith("[Shop - Diamond]"), Screens.screen(alice));
        // the reopened menu put the cursor's diamonds back in the hand
        alice.getInventory().setItemInMainHand(null);
        // Slots 19, 25 and 23 each prompt in chat, for the buy price, the bundle size and the
        // discount in turn.
        fx.click(alice, 19, ClickType.LEFT);
        fx.chat(alice, "12");
        fx.click(alice, 25, ClickType.LEFT);
        fx.chat(alice, "3");
        fx.click(alice, 23, ClickType.LEFT);
        fx.chat(alice, "50");
        assertTrue(alice.shown().contains("Discount set to 50%."), alice.shown().toString());
        assertTrue(Screens.screen(alice).contains("Now: 3"), Screens.screen(alice));
        fx.server.tick(2);
        // The hologram shows the list price of 12, the 6 it costs after 50% off, and the discount.
        assertTrue(hologram(chest).contains("Buy 12 $ 6 $ -50%"), hologram(chest));

        // a customer looking at it reads the info line and pays the discounted price
        Acts.lookAt(bob, chest);
        // No sell price was set, so sell shows a dash.
        assertEquals(List.of("Shop: 3x Diamond owner Alice, buy 6 $, sell -, discount 50%, stock 10"), fx.run(bob, "chestshop"));
        Acts.click(bob, chest, Action.RIGHT_CLICK_BLOCK);
        // Bob pays the discounted 6, so 100 − 6 = 94, for a bundle of 3.
        assertEquals("94", fx.balance(bob));
        assertEquals(3, diamonds(bob.getInventory()));

        // A customer's click leaves a five-slot view open rather than the chest's own inventory.
        assertEquals(5, bob.getOpenInventory().getTopInventory().getSize());

        // the CHEST button, or a sneaking owner's click, opens the real chest to restock
        fx.click(alice, 15, ClickType.LEFT);
        // Slot 15 of the owner's menu, still open, opens the chest itself.
        assertSame(inventory(chest), alice.getOpenInventory().getTopInventory());
        alice.closeInventory();
        alice.setSneaking(true);
        Acts.click(alice, chest, Action.RIGHT_CLICK_BLOCK);
        assertSame(inventory(chest), alice.getOpenInventory().getTopInventory());
        alice.getOpenInventory().getTopInventory().addItem(new ItemStack(Material.DIAMOND, 20));
        alice.closeInventory();
        alice.setSneaking(false);
        // The stock is 10 − 3 sold + 20 restocked = 27.
        assertEquals(List.of("Shop: 3x Diamond owner Alice, buy 6 $, sell -, discount 50%, stock 27"), fx.run(bob, "chestshop"));

        // TNT asks, and the confirmation removes the shop
        Acts.click(alice, chest, Action.RIGHT_CLICK_BLOCK);
        // The owner's plain right click opens the shop menu; slot 34 then asks for confirmation
        // and slot 11 confirms.
        fx.server.tick(1);
        fx.click(alice, 34, ClickType.LEFT);
        fx.click(alice, 11, ClickType.LEFT);
        assertTrue(alice.shown().contains("Chest shop removed."), alice.shown().toString());
        // Removal also takes the hologram away, which is checked after two ticks.
        assertNull(fx.core.chestShops().at(chest));
        fx.server.tick(2);
        assertEquals("", hologram(chest));
    }

    @Test
    void listNearAndRemoveKeepToTheFreeTiersThreeShops() {
        bob.setPermission("shadoweconomy.chestshop.limit.25", true);
        // The limit permission asks for 25, but only three shops are allowed here, at x 0, 2 and
        // 4.
        for (int x = 0; x < 3; x++) signShop(bob, x * 2, 1, "[Shop]", "10");
        Block fourth = chest(6, 1);
        world.getBlockAt(6, 65, 3).setType(Material.OAK_SIGN);
        bob.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        // The fourth shop is refused both through a sign and through the command.
        assertTrue(Acts.sign(bob, world.getBlockAt(6, 65, 3), "[Shop]", "10").isCancelled());
        assertTrue(bob.shown().contains("You have reached your chest shop limit."), bob.shown().toString());
        bob.teleport(new Location(world, 6.5, 64, 0.5));
        Acts.lookAt(bob, fourth);
        assertEquals(List.of("You have reached your chest shop limit."), fx.run(bob, "chestshop create"));

        List<String> list = fx.run(bob, "chestshop list");
        assertEquals("Your chest shops (3/3)", list.get(0));
        assertEquals(4, list.size());
        assertTrue(list.contains(" • Diamond at world 2 64 3, revenue 0 $"), list.toString());
        // The results are sorted so the check does not depend on their order; from Alice's
        // position a radius of 4 reaches only the shops at x 0 and 2.
        List<String> near = fx.run(alice, "chestshop near 4");
        assertEquals(List.of(" • Diamond by Bob at 0 64 3, buy 10 $, sell -", " • Diamond by Bob at 2 64 3, buy 10 $, sell -"),
                near.stream().sorted().toList());

        Block first = world.getBlockAt(0, 64, 3);
        Acts.lookAt(alice, first);
        // Another player may not remove the shop.
        assertEquals(List.of("This shop belongs to Bob."), fx.run(alice, "chestshop remove"));
        bob.teleport(alice.getLocation());
        Acts.lookAt(bob, first);
        assertEquals(List.of("Chest shop removed."), fx.run(bob, "chestshop remove"));
        // Two of Bob's three shops remain.
        assertEquals(2, fx.core.chestShops().shopsOf(bob.getUniqueId().toString()).size());
    }

    @Test
    void shopBlocksResistBreakingBlastsHoppersAndJoiningChests() throws Exception {
        Block chest = signShop(alice, 0, 4, "[Shop]", "10");
        Block sign = world.getBlockAt(0, 65, 3);
        // A non-owner's break is refused.
        assertFalse(Acts.breakBlock(bob, chest));
        assertTrue(bob.shown().contains("This shop belongs to Alice."));

        Block stone = world.getBlockAt(3, 64, 3);
        stone.setType(Material.STONE);
        List<Block> blast = new ArrayList<>(List.of(chest, sign, stone));
        Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(bob, blast));
        // The blast list keeps only blocks outside shops, so the chest and its sign are taken off
        // it.
        assertEquals(List.of(stone), blast);

        Block hopper = world.getBlockAt(0, 63, 3);
        hopper.setType(Material.HOPPER);
        InventoryMoveItemEvent pull = new InventoryMoveItemEvent(inventory(chest), new ItemStack(Material.DIAMOND), inventory(hopper));
        Bukkit.getPluginManager().callEvent(pull);
        // A hopper below may not pull items from the shop's chest.
        assertTrue(pull.isCancelled());
        // a copper golem may carry items to any chest but a shop's (the golem itself is not read)
        ItemTransportingEntityValidateTargetEvent golem = new ItemTransportingEntityValidateTargetEvent(null, chest);
        Bukkit.getPluginManager().callEvent(golem);
        assertFalse(golem.isAllowed());
        ItemTransportingEntityValidateTargetEvent elsewhere = new ItemTransportingEntityValidateTargetEvent(null, hopper);
        Bukkit.getPluginManager().callEvent(elsewhere);
        assertTrue(elsewhere.isAllowed());

        // a chest beside it facing the same way would make a double chest
        assertTrue(Acts.place(bob, world.getBlockAt(1, 64, 3), BlockData.of(Material.CHEST)).isCancelled());
        // A chest at x 1 beside the shop is cancelled, and the block stays air.
        assertEquals(Material.AIR, world.getBlockAt(1, 64, 3).getType());

        // the standing owner confirms in chat; the chest breaks and the shop is gone
        assertFalse(Acts.breakBlock(alice, chest));
        // The owner's first break is refused, and a chat button asks for confirmation, which the
        // owner clicks.
        assertTrue(fx.button(alice, "[Confirm]"));
        assertEquals(Material.AIR, chest.getType());
        assertNull(fx.core.chestShops().at(chest));

        // a wall sign on the chest's front makes a shop too; a sneaking owner breaking it ends the shop at once
        Block other = chest(6, 1);
        // A wall sign facing south at z 4 hangs on the south face of the chest at z 3.
        WallSign facing = (WallSign) BlockData.of(Material.OAK_WALL_SIGN);
        facing.setFacing(BlockFace.SOUTH);
        Block wall = world.getBlockAt(6, 64, 4);
        wall.setBlockData(facing);
        Acts.sign(alice, wall, "[Shop]", "10");
        assertNotNull(fx.core.chestShops().at(other), alice.shown().toString());
        alice.setSneaking(true);
        assertTrue(Acts.breakBlock(alice, wall));
        assertNull(fx.core.chestShops().at(other));
        // The wall sign's shop was the only one left.
        assertEquals(0, fx.core.chestShops().count());

        // without that protection a blast, an entity's or a block's, takes the shops it destroys with it
        fx.edit("market.yml", "  protect-blocks: true", "  protect-blocks: false");
        // Protection is now off in market.yml, and the reload applies it, so blasts are no longer
        // filtered.
        fx.console("eco reload");
        signShop(alice, 10, 4, "[Shop]", "10");
        Block second = signShop(alice, 14, 4, "[Shop]", "10");
        assertEquals(2, fx.core.chestShops().count());
        // An entity blast that hits only the sign at x 10 and a block blast that hits only the
        // chest at x 14 each remove a shop.
        Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(bob, new ArrayList<>(List.of(world.getBlockAt(10, 65, 3)))));
        Bukkit.getPluginManager().callEvent(new BlockExplodeEvent(world.getBlockAt(15, 64, 3), new ArrayList<>(List.of(second))));
        assertEquals(0, fx.core.chestShops().count());
    }

    /** CS-HOLO: the spin timer turns the item a quarter turn a step; the display is there only while a player is near. */
    @Test
    void hologramSpinsAndComesAndGoesWithThePlayers() {
        Block chest = signShop(alice, 0, 1, "[Shop]", "10");
        fx.server.tick(45);
        // After 45 ticks the display exists, and 40 more ticks should turn it a quarter turn about
        // Y.
        Quaternionf before = itemDisplay().getTransformation().getLeftRotation();
        fx.server.tick(40);
        Quaternionf after = itemDisplay().getTransformation().getLeftRotation();
        // 1.5707964 is a quarter turn in radians, and the 1e-5 tolerance absorbs float rounding.
        assertTrue(before.rotateY(1.5707964F).equals(after, 1e-5F), before + " then " + after);

        Location far = new Location(world, 200, 64, 0);
        // With both players 200 blocks away, the item display and the text are both removed.
        alice.teleport(far);
        bob.teleport(far);
        fx.server.tick(40);
        assertNull(itemDisplay());
        assertEquals("", hologram(chest));
        // One player coming back near the shop brings the hologram back.
        bob.teleport(world.getSpawnLocation());
        fx.server.tick(40);
        assertTrue(hologram(chest).contains("Diamond x1"), hologram(chest));
    }

    /** API-PROBE: a protection plug-in that denies use of the chest (as to a click) stops a shop there. */
    @Test
    void aProtectionPluginDenyingTheChestStopsTheShop() {
        fx.server.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(PlayerInteractEvent event) {
                // Cancels interaction with any block at x 0, so only the first shop's chest is
                // denied.
                if (event.getClickedBlock() != null && event.getClickedBlock().getX() == 0) event.setCancelled(true);
            }
        }, fx.server.plugin());
        Block denied = signShop(bob, 0, 1, "[Shop]", "10");
        assertTrue(bob.shown().contains("You cannot build here."), bob.shown().toString());
        assertNull(fx.core.chestShops().at(denied));
        // The shop at x 2 lies outside the denied column and is created.
        assertNotNull(fx.core.chestShops().at(signShop(bob, 2, 1, "[Shop]", "10")));
    }
}
