/*
 * Drives the market district module end to end through the test fixture. Plots are selected with
 * the admin wand, created with a tier, rented for coins and renewed. The rent timer closes and
 * releases them, and they are guarded against strangers. Showcases on plots sell to visitors and
 * buy from them. Each test starts a fresh fixture with the district enabled, an op admin and the
 * Seen listener registered, and closes it afterwards. Menu tests click slots by number and read
 * titles and slot text. Persistence is checked by reloading from storage until the saved state
 * appears.
 */
package net.lorletix.economy.district;

import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.event.MarketTradeEvent;
import net.lorletix.economy.api.event.RentExpireEvent;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

class DistrictTest {

    @TempDir
    Path dir;
    Fixture f;
    World world;
    Player admin;
    /**
     * One listener per test instance, registered in start; its events list keeps entries in firing
     * order for the whole test.
     */
    final Seen seen = new Seen();

    /** Records the district's API events; vetoes trades while {@code veto} is set. */
    public static final class Seen implements Listener {
        /**
         * Entries are "phase plot owner" for rent events and "source amount price" for trades, for
         * example "SHOWCASE 2 100".
         */
        final List<String> events = new ArrayList<>();
        boolean veto;

        @EventHandler
        public void on(RentExpireEvent e) { events.add(e.phase() + " " + e.plotId() + " " + e.owner()); }

        @EventHandler
        public void on(MarketTradeEvent e) {
            events.add(e.source() + " " + e.amount() + " " + e.price());
            // Setting veto makes every trade fail with "Trade cancelled.", which showcaseRules
            // relies on.
            e.setCancelled(veto);
        }
    }

    @BeforeEach
    void start() throws Exception {
        // A fresh server per test, so plots and balances never carry over between tests; stop
        // closes it.
        f = Fixture.start(dir);
        f.enable("district");
        world = Bukkit.getWorld("world");
        admin = f.join("Admin");
        admin.setOp(true);
        Bukkit.getPluginManager().registerEvents(seen, f.server.plugin());
    }

    @AfterEach
    void stop() { f.close(); }

    private DistrictService district() { return f.core.district(); }

    private Plot plot(String id) { return district().plot(id); }

    private <T extends Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Casts to Cancellable, so it may only be given cancellable events; any other event throws
     * ClassCastException.
     */
    private boolean cancelled(Event event) { return ((Cancellable) fire(event)).isCancelled(); }

    private Block block(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    private BigDecimal balance(Player p) { return f.core.economy().balance(p.getUniqueId().toString(), "coins"); }

    /**
     * compareTo ignores scale, so 4500 matches 4500.00; the failure message shows the actual
     * balance.
     */
    private void assertBalance(long expected, Player p) { assertEquals(0, BigDecimal.valueOf(expected).compareTo(balance(p)), balance(p) + " for " + p.getName()); }

    private Player rich(String name) {
        Player p = f.join(name);
        // 4900 on top of the starting 100 gives the 5000 coins that tenant promises.
        f.core.economy().deposit(p.getUniqueId().toString(), "coins", BigDecimal.valueOf(4900), TxType.ADMIN_GIVE, "test");
        return p;
    }

    private String title(Player p) { return Screens.screen(p).lines().findFirst().orElse(""); }

    /**
     * An empty slot gives an empty string, so assertions can use startsWith and contains without
     * null checks.
     */
    private String slot(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? "" : Screens.describe(item);
    }

    /** The admin selects (x+9,70,10) and (x,64,19) with the wand and creates the plot. */
    private Plot createPlot(String id, String tier, int x) {
        f.run(admin, "market admin wand");
        ItemStack wand = admin.getInventory().getItem(0);
        // With x = 10, the corners (19,70,10) and (10,64,19) span 10 to 19 in x and z and 64 to 70
        // in y, reported as size 10x7x10.
        fire(new PlayerInteractEvent(admin, Action.LEFT_CLICK_BLOCK, wand, block(x + 9, 70, 10, Material.STONE), BlockFace.UP, EquipmentSlot.HAND));
        fire(new PlayerInteractEvent(admin, Action.RIGHT_CLICK_BLOCK, wand, block(x, 64, 19, Material.STONE), BlockFace.UP, EquipmentSlot.HAND));
        f.run(admin, "market admin create " + id + " " + tier);
        // Null when creation was refused, for example when the id already exists or no selection
        // was made.
        return district().plot(id);
    }

    /** A plot at x=10 rented by a new player (5000 coins) who stands in it looking down at a stone block. */
    private Player tenant(String name) {
        createPlot("p1", "stall", 10);
        Player p = rich(name);
        f.run(p, "market rent p1");
        // Pitch 90 looks straight down at the stone at (15,63,15), the block the showcase command
        // targets.
        p.teleport(new Location(world, 15.5, 64, 15.5, 0, 90));
        block(15, 63, 15, Material.STONE);
        return p;
    }

    /** The player holds 20 diamonds and puts up a showcase on the block looked at. */
    private Showcase showcase(Player p, String prices) {
        p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 20));
        f.run(p, "market showcase " + prices);
        // One tick lets the showcase finish appearing before the list is read; it returns the
        // first showcase of p1.
        f.server.tick(1);
        return district().showcasesOf("p1").get(0);
    }

    private void clickShowcase(Player p) {
        // Clicks the first Interaction entity found in the world, so a test must have a single
        // showcase standing when it calls this.
        Entity box = world.getEntities().stream().filter(e -> e instanceof Interaction).findFirst().orElseThrow();
        fire(new PlayerInteractEntityEvent(p, box, EquipmentSlot.HAND));
        // Two ticks let the trade or the menu opening complete before the test asserts.
        f.server.tick(2);
    }

    private int diamonds(Player p) {
        int n = 0;
        for (ItemStack item : p.getInventory().getContents()) n += item != null && item.getType() == Material.DIAMOND ? item.getAmount() : 0;
        return n;
    }

    private Plot reloaded(String id, java.util.function.Predicate<Plot> saved) throws InterruptedException {
        // Reloads from storage on every attempt, so only a value that was actually saved can pass,
        // not the one still held in memory.
        f.until(() -> {
            district().load();
            Plot plot = district().plot(id);
            return plot != null && saved.test(plot);
        });
        return district().plot(id);
    }

    @Test
    void aDatabaseFromBeforeVersion4GainsThePlotAndShowcaseYaw() throws Exception {
        createPlot("old1", "stall", 10);
        reloaded("old1", p -> true);
        Database db = f.core.database();
        // Turns the database back into a version 3 one by dropping both yaw columns and resetting
        // the recorded version, so the restart has to add the columns again.
        db.update("ALTER TABLE " + db.tPlots + " DROP COLUMN spawn_yaw");
        db.update("ALTER TABLE " + db.tShowcases + " DROP COLUMN yaw");
        db.update("UPDATE " + db.tMeta + " SET v = '3' WHERE k = 'schema_version'");
        f.close();
        f = Fixture.start(dir);
        f.enable("district");
        // After the upgrade the plot loads with its size intact.
        assertEquals("10x7x10", plot("old1").size());
    }

    @Test
    void adminWandCreateTierListAndDelete() throws Exception {
        Plot plot = createPlot("Shop1", "stall", 10);
        // The first corner is reported as 19 70 10 and the second as 10 64 19, matching the order
        // of the clicks.
        assertTrue(admin.shown().containsAll(List.of("First corner set: 19 70 10", "Second corner set: 10 64 19",
                "Plot Shop1 created.")), admin.shown().toString());
        assertEquals("10x7x10", plot.size());
        // contains covers the whole corner block: x 19.9 is inside and x 20 is outside.
        assertTrue(plot.contains(new Location(world, 19.9, 70.5, 10)) && !plot.contains(new Location(world, 20, 70, 10)));
        // shop1 clashes with Shop1, and the later commands use shop1, so ids are matched without
        // regard to case.
        assertEquals(List.of("That plot already exists."), f.run(admin, "market admin create shop1"));
        Player other = f.join("Root");
        other.setOp(true);
        // Selections are held per player; Root has made none.
        assertEquals(List.of("Select two corners with the wand first."), f.run(other, "market admin create p2"));
        // the wand does nothing for a player without district.admin
        Player bob = f.join("Bob");
        // Bob lacks district.admin, so his click with the wand is not cancelled and stores no
        // selection.
        assertFalse(cancelled(new PlayerInteractEvent(bob, Action.LEFT_CLICK_BLOCK, admin.getInventory().getItem(0),
                block(1, 64, 1, Material.STONE), BlockFace.UP, EquipmentSlot.HAND)));
        assertNull(district().selection(bob));

        f.run(admin, "market admin tier shop1 store");
        // The store tier sets rent 4000, a 720-hour period and 16 showcases.
        assertEquals(0, new BigDecimal(4000).compareTo(plot.rent()));
        assertEquals(720, plot.periodHours());
        assertEquals(16, plot.maxShowcases());
        // An unknown tier is answered with a line that names it.
        assertTrue(f.run(admin, "market admin tier shop1 castle").get(0).contains("castle"));
        // List entries take the form " • id [tier] state -".
        assertTrue(f.run(admin, "market admin list").contains(" • shop1 [store] free -"));
        Plot back = reloaded("shop1", p -> p.maxShowcases() == 16);
        assertEquals("store", back.tier());
        // Changing the tier leaves the door, spawn and rent times unset.
        assertTrue(back.door() == null && back.spawnX() == null && back.expiresAt() == null && back.rentedAt() == null);

        assertEquals(List.of("Plot shop1 deleted."), f.run(admin, "market admin delete shop1"));
        assertNull(district().plot("shop1"));
        // Deletion reaches storage too: a reload finds no plots.
        f.until(() -> {
            district().load();
            return district().plotCount() == 0;
        });
    }

    @Test
    void rentChargesTheRentWithinThePlotLimit() {
        Plot p1 = createPlot("p1", "stall", 10);
        createPlot("p2", "stall", 30);
        createPlot("p3", "stall", 50);
        Player bob = f.join("Bob");
        // Bob starts with 100 coins, short of the 500 stall rent, so the plot stays free.
        assertEquals(List.of("You cannot afford the rent."), f.run(bob, "market rent p1"));
        assertTrue(p1.free());
        f.core.economy().deposit(bob.getUniqueId().toString(), "coins", BigDecimal.valueOf(1400), TxType.ADMIN_GIVE, "test");
        assertTrue(f.run(bob, "market rent p1").get(0).startsWith("You rented p1 for 500 $."));
        // 100 + 1400 - 500 = 1000.
        assertBalance(1000, bob);
        assertTrue(p1.rented() && p1.isOwner(bob.getUniqueId()) && "Bob".equals(p1.shopName()));
        // A stall term is 168 hours, stored as expiresAt minus rentedAt.
        assertEquals(168 * 3_600_000L, p1.expiresAt() - p1.rentedAt());
        assertEquals(List.of("That plot is already rented."), f.run(rich("Carl"), "market rent p1"));
        f.run(bob, "market rent p2");
        // Without a limit permission Bob may hold two plots; the limit.3 permission raises that to
        // three.
        assertEquals(List.of("You rent too many plots."), f.run(bob, "market rent p3"));
        bob.setPermission("shadoweconomy.district.limit.3", true);
        f.run(bob, "market rent p3");
        // The second and third rents take 500 each: 1000 - 1000 = 0.
        assertBalance(0, bob);
        assertEquals(3, district().plotsOf(bob.getUniqueId().toString()).size());
        assertEquals(List.of("Plot not found."), f.run(bob, "market rent nowhere"));
    }

    @Test
    void districtMenuRentsThroughTheConfirmMenuAndListsMyShops() throws Exception {
        createPlot("p1", "stall", 10);
        createPlot("p2", "shop", 30);
        f.run(rich("Carl"), "market rent p2");
        Player bob = rich("Bob");
        f.run(bob, "market");
        // Plots are listed from slot 10 in creation order, each with an icon for its state: free
        // p1 as lime glass, rented p2 as a spruce door.
        assertTrue(slot(bob, 10).startsWith("LIME_STAINED_GLASS x1 | p1 (free)"), slot(bob, 10));
        assertTrue(slot(bob, 11).startsWith("SPRUCE_DOOR x1 | p2 (rented)"), slot(bob, 11));
        // Slot 51 changes the list so that Carl's rented p2 no longer shows in slot 11.
        f.click(bob, 51, LEFT);
        assertEquals("", slot(bob, 11));
        f.click(bob, 10, LEFT);
        assertEquals("[Plot p1]", title(bob));
        // Slot 29 of the plot menu opens the rent confirmation and 11 confirms it: 5000 - 500 =
        // 4500, after which slot 29 shows a CLOCK.
        f.click(bob, 29, LEFT);
        f.click(bob, 11, LEFT);
        assertTrue(district().plot("p1").rented());
        assertBalance(4500, bob);
        assertTrue(slot(bob, 29).startsWith("CLOCK"), slot(bob, 29));

        f.run(bob, "market my");
        assertTrue(slot(bob, 10).contains("p1 (rented)"), slot(bob, 10));
        f.click(bob, 10, LEFT);
        assertEquals("[Plot p1]", title(bob));
        f.run(bob, "market");
        // Slot 47 of the district menu leads to the same list that market my opens.
        f.click(bob, 47, LEFT);
        assertTrue(slot(bob, 10).contains("p1 (rented)"), slot(bob, 10));
    }

    @Test
    void renewExtendsTheTermAndReopensAClosedPlot() throws Exception {
        Player bob = tenant("Bob");
        Plot plot = district().plot("p1");
        long first = plot.expiresAt();
        // Renewing adds one 168-hour term to the current expiry, not to the present time.
        assertTrue(f.run(bob, "market renew").get(0).startsWith("Plot p1 renewed for 500 $."));
        assertEquals(first + 168 * 3_600_000L, plot.expiresAt());
        assertBalance(4000, bob);
        assertEquals(List.of("That plot is not yours."), f.run(rich("Carl"), "market renew p1"));

        plot.autoRenew(false);
        // Expiry in the past with auto-renew off; 200 ticks let the rent timer close the plot.
        plot.expiresAt(System.currentTimeMillis() - 1000);
        f.server.tick(200);
        assertEquals(Plot.State.EXPIRED, plot.state());
        f.run(bob, "market info p1");
        // Slot 31 of the info menu renews the closed plot for another 500 (4000 - 500 = 3500), and
        // the new term starts near the present time, leaving more than 167 hours.
        f.click(bob, 31, LEFT);
        assertTrue(plot.rented());
        assertBalance(3500, bob);
        assertTrue(plot.millisLeft() > 167 * 3_600_000L);
        // Renting one's own expired plot through market rent also reopens it, for a further 500.
        plot.state(Plot.State.EXPIRED);
        f.run(bob, "market rent p1");
        assertTrue(plot.rented());
        assertBalance(3000, bob);
    }

    @Test
    void adminPanelSetsDoorAndSpawnThatOpenAndVisitThePlot() throws Exception {
        Plot plot = createPlot("p1", "stall", 10);
        // A door at (15,65,9), with the admin standing at z 12.5 and yaw 180, facing toward it.
        block(15, 65, 9, Material.OAK_DOOR);
        admin.teleport(new Location(world, 15.5, 64, 12.5, 180, 0));
        f.run(admin, "market admin panel");
        assertEquals("[Admin - p1]", title(admin));
        // With neither door nor spawn set, visits go to (15,64,15).
        assertEquals(new Location(world, 15, 64, 15), plot.visitLocation());
        // Slot 29 records the door, and visits then go to its block centre (15.5,65,9.5). Slot 30
        // sets the spawn to the admin's exact position and facing, which then takes precedence.
        // Slot 20 changes the tier, here to shop.
        f.click(admin, 29, LEFT);
        assertEquals(new Location(world, 15.5, 65, 9.5), plot.visitLocation());
        f.click(admin, 30, LEFT);
        f.click(admin, 20, LEFT);
        assertEquals("shop", plot.tier());
        assertEquals(new Location(world, 15, 65, 9), plot.door());
        assertEquals(new Location(world, 15.5, 64, 12.5, 180, 0), plot.visitLocation());

        Player dan = f.join("Dan");
        // A right-click at y 66 passes through, while one at y 65 is cancelled and opens the plot
        // menu for Dan.
        assertFalse(cancelled(new PlayerInteractEvent(dan, Action.RIGHT_CLICK_BLOCK, null, block(16, 66, 10, Material.STONE), BlockFace.UP, EquipmentSlot.HAND)));
        assertTrue(cancelled(new PlayerInteractEvent(dan, Action.RIGHT_CLICK_BLOCK, null, block(16, 65, 10, Material.STONE), BlockFace.UP, EquipmentSlot.HAND)));
        assertEquals("[Plot p1]", title(dan));

        // Reloads until the yaw and the door x are stored, proving that both the spawn facing and
        // the door were saved.
        plot = reloaded("p1", p -> p.spawnYaw() != null && p.doorX() == 15);
        assertEquals(new Location(world, 15.5, 64, 12.5, 180, 0), plot.visitLocation());
        Player bob = rich("Bob");
        f.run(bob, "market rent p1");
        assertEquals(List.of("Teleporting to p1."), f.run(bob, "market visit p1"));
        assertEquals(new Location(world, 15.5, 64, 12.5, 180, 0), bob.getLocation());
        dan.teleport(new Location(world, 0, 64, 0));
        f.run(dan, "market info p1");
        // Slot 34 of the info menu teleports any visitor, not only the tenant, to the spawn.
        f.click(dan, 34, LEFT);
        assertEquals(new Location(world, 15.5, 64, 12.5, 180, 0), dan.getLocation());

        f.run(admin, "market admin panel p1");
        // Slot 32 followed by confirm at 11 evicts the tenant; slot 33 followed by 11 deletes the
        // plot.
        f.click(admin, 32, LEFT);
        f.click(admin, 11, LEFT);
        assertTrue(plot.free() && plot.owner() == null);
        f.run(admin, "market admin panel p1");
        f.click(admin, 33, LEFT);
        f.click(admin, 11, LEFT);
        assertNull(district().plot("p1"));
    }

    @Test
    void showcaseSellsToVisitorsAndBuysFromThem() throws Exception {
        Player bob = tenant("Bob");
        // "100 40 2" means buy price 100, sell price 40 and a bundle of 2, as the creation message
        // shows.
        Showcase showcase = showcase(bob, "100 40 2");
        assertTrue(bob.shown().contains("Showcase created: 2x Diamond, buy 100, sell 40."), bob.shown().toString());
        f.run(bob, "market showcase");
        // Slot 23 of the showcase editor moves all 20 held diamonds into stock.
        f.click(bob, 23, LEFT);
        assertEquals(20, showcase.stock());
        assertEquals(0, diamonds(bob));

        Player carl = f.join("Carl");
        // A plain click buys one bundle: 2 diamonds for 100, taking Carl from 100 to 0. Bob is
        // credited 95 of the 100, which also counts as plot revenue, and Seen records the trade.
        clickShowcase(carl);
        assertEquals(2, diamonds(carl));
        assertBalance(0, carl);
        assertBalance(4500 + 95, bob);
        assertEquals(18, showcase.stock());
        assertEquals(List.of("SHOWCASE 2 100"), seen.events);
        assertEquals(0, new BigDecimal(95).compareTo(plot("p1").revenue()));
        assertTrue(bob.shown().contains("[p1] Carl bought 2x Diamond. You earned 95 $. Stock: 18"), bob.shown().toString());
        // A second purchase fails because Carl has nothing left.
        clickShowcase(carl);
        assertTrue(carl.shown().contains("You cannot afford that."));

        // Sneaking sells instead: Carl hands over 2 diamonds for 40, Bob pays 40 (4595 - 40 =
        // 4555), and stock returns to 20.
        carl.setSneaking(true);
        clickShowcase(carl);
        assertEquals(0, diamonds(carl));
        assertBalance(40, carl);
        assertBalance(4555, bob);
        assertEquals(20, showcase.stock());
        clickShowcase(carl);
        assertTrue(carl.shown().contains("You do not have the items."));
        assertEquals("SHOWCASE 2 40", seen.events.get(seen.events.size() - 1));
        // stock survives a restart
        f.until(() -> {
            district().load();
            return district().showcasesOf("p1").get(0).stock() == 20;
        });
    }

    @Test
    void showcaseRules() throws Exception {
        Player bob = tenant("Bob");
        // Standing at the origin, outside every plot.
        bob.teleport(new Location(world, 0.5, 64, 0.5, 0, 90));
        block(0, 63, 0, Material.STONE);
        assertEquals(List.of("You are not in a plot."), f.run(bob, "market showcase 1 1"));
        bob.teleport(new Location(world, 15.5, 64, 15.5, 0, 90));
        Showcase showcase = showcase(bob, "10 0 1");
        // The limit is lowered to the one existing showcase, so a second one at (17,63,15) is
        // refused.
        plot("p1").maxShowcases(1);
        block(17, 63, 15, Material.STONE);
        bob.teleport(new Location(world, 17.5, 64, 15.5, 0, 90));
        assertEquals(List.of("This plot has no free showcase."), f.run(bob, "market showcase 1 1"));
        // A price that is not a number is echoed back in the error.
        assertEquals(List.of("Not a valid number: x 1"), f.run(bob, "market showcase x 1"));

        Player carl = rich("Carl");
        clickShowcase(carl);
        // The "10 0 1" showcase has no stock, and its sell price of 0 means it does not buy.
        assertTrue(carl.shown().contains("Out of stock."));
        showcase.addStock(5);
        carl.setSneaking(true);
        clickShowcase(carl);
        assertTrue(carl.shown().contains("This showcase does not buy."));
        // Selling is refused in creative mode before any other check applies.
        carl.setGameMode(GameMode.CREATIVE);
        clickShowcase(carl);
        assertTrue(carl.shown().contains("You cannot sell in creative mode."));
        carl.setGameMode(GameMode.SURVIVAL);
        carl.setSneaking(false);
        // With veto set, the trade is cancelled and neither the diamonds nor the stock change.
        seen.veto = true;
        clickShowcase(carl);
        assertTrue(carl.shown().contains("Trade cancelled."));
        assertEquals(0, diamonds(carl));
        assertEquals(5, showcase.stock());
        seen.veto = false;
        // 6000 is at or above the confirmation threshold, so Carl, given 2000 more to reach 7000,
        // must press the chat [Confirm]; that buy leaves 1000.
        showcase.buyPrice(BigDecimal.valueOf(6000));
        // at or above confirm-purchase-above the purchase waits for the chat button
        f.core.economy().deposit(carl.getUniqueId().toString(), "coins", BigDecimal.valueOf(2000), TxType.ADMIN_GIVE, "test");
        clickShowcase(carl);
        assertEquals(0, diamonds(carl));
        assertTrue(f.button(carl, "[Confirm]"));
        assertEquals(1, diamonds(carl));
        assertBalance(1000, carl);
        // The price rises to 7000 before Carl confirms; confirming then ends in a second "Trade
        // cancelled." and no diamond changes hands.
        clickShowcase(carl);
        showcase.buyPrice(BigDecimal.valueOf(7000));
        f.button(carl, "[Confirm]");
        assertEquals(2, carl.shown().stream().filter("Trade cancelled."::equals).count());
        assertEquals(1, diamonds(carl));

        // An expired plot keeps its showcases, but they refuse trades.
        plot("p1").state(Plot.State.EXPIRED);
        showcase.buyPrice(BigDecimal.TEN);
        clickShowcase(carl);
        assertTrue(carl.shown().contains("This shop is closed."));
    }

    @Test
    void staffEditTheShowcaseInItsEditor() throws Exception {
        Player bob = tenant("Bob");
        Showcase showcase = showcase(bob, "100 0 2");
        Player carl = f.join("Carl");
        assertEquals(List.of("Carl added to the staff."), f.run(bob, "market staff add Carl"));
        // For staff, clicking the showcase opens its editor rather than buying.
        clickShowcase(carl);
        assertEquals("[Showcase - Diamond]", title(carl));
        // Slot 19 prompts for the buy price, 21 for the bundle and 20 for the sell price. A bundle
        // of 500 is capped at 64, and -3 is rejected, leaving the sell price at 0.
        f.click(carl, 19, LEFT);
        f.chat(carl, "250");
        assertEquals(0, new BigDecimal(250).compareTo(showcase.buyPrice()));
        f.click(carl, 21, LEFT);
        f.chat(carl, "500");
        assertEquals(64, showcase.bundle());
        f.click(carl, 20, LEFT);
        f.chat(carl, "-3");
        assertTrue(carl.shown().contains("Not a valid number: -3"), carl.shown().toString());
        assertEquals(0, showcase.sellPrice().signum());

        showcase.stock(30);
        // Slot 24 gives all stock to the clicker. Slot 25 followed by confirm at 11 removes the
        // showcase, returning the remaining 7 diamonds (30 + 7 = 37), and removes its Interaction
        // entity.
        f.click(carl, 24, LEFT);
        assertEquals(30, diamonds(carl));
        assertEquals(0, showcase.stock());
        showcase.stock(7);
        f.click(carl, 25, LEFT);
        f.click(carl, 11, LEFT);
        assertTrue(district().showcasesOf("p1").isEmpty());
        assertEquals(37, diamonds(carl));
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Interaction));

        // the owner's way in: plot menu → showcases → editor
        showcase(bob, "1 0 1");
        f.run(bob, "market info");
        // Slot 28 of the plot menu lists the showcases; slot 10 is the first.
        f.click(bob, 28, LEFT);
        f.click(bob, 10, LEFT);
        assertEquals("[Showcase - Diamond]", title(bob));
    }

    @Test
    void ownerManagesStaffByCommandAndMenu() throws Exception {
        Player bob = tenant("Bob");
        Plot plot = plot("p1");
        Player carl = f.join("Carl");
        Player dan = f.join("Dan");
        // "a" is accepted for add, and "r" for remove further down.
        f.run(bob, "market staff a Carl");
        assertTrue(plot.isStaff(carl.getUniqueId()));
        carl.teleport(bob.getLocation());
        // Staff are not owners: Carl cannot add staff, even while standing in the plot.
        assertEquals(List.of("That plot is not yours."), f.run(carl, "market staff add Dan"));
        assertEquals(List.of("Unknown player: Nobody"), f.run(bob, "market staff add Nobody"));
        // Staff may break blocks inside the plot.
        assertFalse(cancelled(new BlockBreakEvent(block(12, 65, 12, Material.STONE), carl)));

        f.run(bob, "market info");
        // Slot 33 opens the staff list. Clicking a member removes them, and clicking 33 in that
        // list prompts for a name to add.
        f.click(bob, 33, LEFT);
        assertTrue(slot(bob, 10).contains("Carl"), slot(bob, 10));
        f.click(bob, 10, LEFT);
        assertFalse(plot.isStaff(carl.getUniqueId()));
        f.click(bob, 33, LEFT);
        f.chat(bob, "Dan");
        assertTrue(plot.isStaff(dan.getUniqueId()));
        // The first staff entry after a reload is stored as Dan's id in string form.
        assertEquals(dan.getUniqueId().toString(), reloaded("p1", p -> !p.staff().isEmpty()).staff().iterator().next());
        f.run(bob, "market staff r Dan");
        assertFalse(plot("p1").isStaff(dan.getUniqueId()));
    }

    @Test
    void autoRenewToggleAndRenameAreSaved() throws Exception {
        Player bob = tenant("Bob");
        f.run(bob, "market info p1");
        // Slot 30 toggles auto-renew, shown as GRAY_DYE when off; slot 32 prompts for a shop name.
        f.click(bob, 30, LEFT);
        assertTrue(slot(bob, 30).startsWith("GRAY_DYE"), slot(bob, 30));
        f.click(bob, 32, LEFT);
        f.chat(bob, "Diamond Den");
        assertEquals("Diamond Den", plot("p1").shopName());
        f.click(bob, 32, LEFT);
        // A 40-character name is cut to 32 characters, and the reload confirms both settings were
        // saved.
        f.chat(bob, "A".repeat(40));
        Plot plot = reloaded("p1", p -> !p.autoRenew() && p.shopName().length() == 32);
        assertEquals("A".repeat(32), plot.shopName());
    }

    @Test
    void plotsAreClosedToStrangers() {
        Plot plot = createPlot("p1", "stall", 10);
        Player bob = rich("Bob");
        // (19,64,19) lies inside p1 and (20,64,19) just outside it.
        Block inside = block(19, 64, 19, Material.STONE);
        assertTrue(cancelled(new BlockBreakEvent(inside, bob)));
        // On an unrented plot, strangers are blocked with the "belongs to nobody" message, while
        // the admin is not blocked.
        assertTrue(bob.shown().contains("This plot belongs to nobody."), bob.shown().toString());
        assertFalse(cancelled(new BlockBreakEvent(inside, admin)));
        assertFalse(cancelled(new BlockBreakEvent(block(20, 64, 19, Material.STONE), bob)));

        f.run(bob, "market rent p1");
        Player dan = f.join("Dan");
        Block chest = block(12, 64, 12, Material.CHEST);
        ItemFrame frame = world.spawn(new Location(world, 12, 65, 12), ItemFrame.class, null);
        ArmorStand stand = world.spawn(new Location(world, 13, 64, 12), ArmorStand.class, null);
        Projectile arrow = world.spawn(new Location(world, 0, 65, 0), Projectile.class, a -> a.setShooter(dan));
        // Each of these by a non-member in a rented plot is cancelled, including damage and
        // hanging breaks caused by Dan's arrow.
        List<Event> denied = List.of(new BlockBreakEvent(inside, dan), new BlockPlaceEvent(inside, new ItemStack(Material.STONE), dan),
                new PlayerInteractEvent(dan, Action.RIGHT_CLICK_BLOCK, null, chest, BlockFace.UP, EquipmentSlot.HAND),
                new PlayerInteractEntityEvent(dan, frame, EquipmentSlot.HAND), new PlayerArmorStandManipulateEvent(dan, stand),
                new EntityDamageByEntityEvent(arrow, stand, 1), new HangingBreakByEntityEvent(frame, arrow),
                new PlayerBucketEmptyEvent(dan, inside));
        for (Event event : denied) assertTrue(cancelled(event), event.getClass().getSimpleName());
        assertTrue(dan.shown().contains("This plot belongs to Bob."));
        // Right-clicking plain stone passes, while the chest click in the list above was
        // cancelled.
        assertFalse(cancelled(new PlayerInteractEvent(dan, Action.RIGHT_CLICK_BLOCK, null, inside, BlockFace.UP, EquipmentSlot.HAND)));
        // A spectator's bucket use is not cancelled.
        dan.setGameMode(GameMode.SPECTATOR);
        assertFalse(cancelled(new PlayerBucketEmptyEvent(dan, inside)));
        assertFalse(cancelled(new BlockPlaceEvent(inside, new ItemStack(Material.STONE), bob)));
        assertFalse(cancelled(new PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, null, chest, BlockFace.UP, EquipmentSlot.HAND)));

        // Once the plot has expired, even the tenant is locked out.
        plot.state(Plot.State.EXPIRED);
        assertTrue(cancelled(new BlockBreakEvent(inside, bob)));
        assertTrue(bob.shown().contains("The shop p1 is closed."));
    }

    @Test
    void rentTimerWarnsRenewsClosesAndReleases() throws Exception {
        Player bob = tenant("Bob");
        Plot plot = plot("p1");
        String owner = bob.getUniqueId().toString();
        // 70 diamonds in stock; on release they are stored as claims in stacks of 64 and 6.
        showcase(bob, "1 0 1").stock(70);
        // Just under two days left: the warning reads 1d 23h, and a further 1200 ticks do not
        // repeat it.
        plot.expiresAt(System.currentTimeMillis() + 2 * 86_400_000L - 60_000L);
        f.server.tick(200);
        f.server.tick(1200);
        assertEquals(1, bob.shown().stream().filter(l -> l.startsWith("Plot p1 expires in 1d 23h")).count(), bob.shown().toString());
        // With thirty minutes left, a second warning is sent.
        plot.expiresAt(System.currentTimeMillis() + 1_800_000L);
        f.server.tick(1200);
        assertEquals(2, bob.shown().stream().filter(l -> l.startsWith("Plot p1 expires in")).count(), bob.shown().toString());

        long due = System.currentTimeMillis() - 1000;
        // Past due with auto-renew on and 4500 coins: the timer renews from the old expiry and
        // charges 500.
        plot.expiresAt(due);
        f.server.tick(1200);
        assertEquals(due + 168 * 3_600_000L, plot.expiresAt());
        assertBalance(4000, bob);
        assertTrue(bob.shown().stream().anyMatch(l -> l.startsWith("Plot p1 renewed for 500 $.")));

        // With no coins left, auto-renew fails and the plot closes with a three-day grace period.
        f.core.economy().withdraw(owner, "coins", BigDecimal.valueOf(4000), TxType.ADMIN_TAKE, "test");
        plot.expiresAt(due);
        f.server.tick(1200);
        assertEquals(Plot.State.EXPIRED, plot.state());
        assertTrue(bob.shown().containsAll(List.of("Auto-renew failed: you need 500 $.", "Your plot p1 closed. Renew within 3d 0h to keep it.")));

        // More than three days past due: the plot is released and its showcases removed, and Seen
        // records CLOSED then RELEASED.
        plot.expiresAt(System.currentTimeMillis() - 3 * 86_400_000L - 1000);
        f.server.tick(1200);
        assertTrue(plot.free() && plot.owner() == null && district().showcasesOf("p1").isEmpty());
        assertEquals(List.of("CLOSED p1 " + owner, "RELEASED p1 " + owner), seen.events);
        // Each claim row stores an encoded item; decoding it gives the stack size.
        List<Integer> claims = f.core.database().query("SELECT item FROM " + f.core.database().tClaims + " WHERE owner = ?",
                rs -> net.lorletix.economy.core.util.Items.decode(rs.getString(1)).getAmount(), owner);
        assertEquals(List.of(64, 6), claims);
    }

    @Test
    void joinNoticeAndPlaceholders() {
        Player bob = tenant("Bob");
        // 2,970,000 ms is 49.5 minutes, shown as 49m.
        plot("p1").expiresAt(System.currentTimeMillis() + 2_970_000L);
        f.server.quit(bob);
        bob = f.join("Bob");
        // The join notice appears only after some ticks; 41 ticks are enough for it to arrive.
        f.server.tick(41);
        assertTrue(bob.shown().get(0).startsWith("Your plot p1 expires in 49m"), bob.shown().toString());
        assertTrue(f.server.server().setPlaceholders(bob, "%shadoweconomy_plot_count% %shadoweconomy_plot_expires%").startsWith("1 49m"));
        Player carl = f.join("Carl");
        // A player with no plot gets count 0, expiry "-" and no join notice.
        assertEquals("0 -", f.server.server().setPlaceholders(carl, "%shadoweconomy_plot_count% %shadoweconomy_plot_expires%"));
        f.server.tick(41);
        assertTrue(carl.shown().isEmpty());
    }
}
