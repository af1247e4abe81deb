/*
 * Drives player-to-player trades through commands, sneak-clicks, trade-screen clicks, chat input
 * and fired Bukkit events. `open` runs the request and accept pair, and `session` reads Alice's
 * open trade, which is how tests watch its phase and its end. The flow under test runs from
 * offering to a double accept that locks the trade, a freeze, a second double accept, and then the
 * swap. Other tests check that every way a trade can end returns the offers. Offers that cannot be
 * returned wait in a vault for `trade recover`, and the vault survives a restart along with the
 * request toggles.
 */
package net.lorletix.economy.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.core.util.Items;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Acts;
import standin.Screens;

class TradeTest {

    /**
     * Raw slots in the trade screen, as clicked by each side on its own view.
     */
    private static final int ACCEPT = 47;
    private static final int CANCEL = 49;
    private static final int MY_MONEY = 27;
    private static final int MY_XP = 29;

    @TempDir
    Path folder;

    private Fixture fx;
    private Player alice;
    private Player bob;

    /** The shortest freeze and no request cooldown, so a test needs not wait. */
    @BeforeEach
    void start() throws Exception {
        fx = Fixture.start(folder);
        // The edits are applied by the reload before any player joins, so every trade in the test
        // uses them.
        fx.edit("trade.yml", "freeze: 3s", "freeze: 1s");
        fx.edit("trade.yml", "request-cooldown: 5s", "request-cooldown: 0s");
        fx.console("eco reload");
        alice = fx.join("Alice");
        bob = fx.join("Bob");
    }

    @AfterEach
    void stop() { fx.close(); }

    private void open() {
        fx.run(alice, "trade Bob");
        fx.run(bob, "trade accept");
        // One tick passes after the accept, before either trade screen is checked.
        fx.server.tick(1);
    }

    /**
     * Returns null once the trade has ended, which several tests assert.
     */
    private TradeSession session() { return fx.core.trade().sessionOf(alice); }

    /**
     * Counts the material in any inventory by passing a single-item template stack to
     * `Items.count`.
     */
    private static int count(Inventory inventory, Material type) { return Items.count(inventory, new ItemStack(type)); }


    /**
     * The latest line shown to the player; tests read outcomes from it after clicks and events.
     */
    private static String last(Player player) { return player.shown().get(player.shown().size() - 1); }

    @Test
    void requestsAreSentByCommandOrSneakClickAndAnswered() {
        assertEquals(List.of("Trade requests off."), fx.run(bob, "trade toggle"));
        assertEquals(List.of("Bob does not accept trade requests."), fx.run(alice, "trade Bob"));
        assertEquals(List.of("Trade requests on."), fx.run(bob, "trade toggle"));

        assertEquals(List.of("Trade request sent to Bob. (60s)"), fx.run(alice, "trade Bob"));
        assertEquals("Alice wants to trade. /trade accept or /trade deny (60s)", last(bob));
        assertEquals(List.of("You denied the trade with Alice."), fx.run(bob, "trade deny"));
        assertEquals("Bob denied your trade request.", last(alice));
        assertEquals(List.of("Nobody sent you a trade request."), fx.run(bob, "trade accept"));

        // sneaking and right-clicking a player asks too
        bob.setSneaking(true);
        // Bob's sneaking right-click on Alice is cancelled and sends her a request, just as the
        // command would.
        assertTrue(Acts.click(bob, alice).isCancelled());
        assertEquals("Bob wants to trade. /trade accept or /trade deny (60s)", last(alice));
        // Naming the sender lets the accept pick Bob's request.
        assertEquals(List.of("Trading with Bob."), fx.run(alice, "trade accept Bob"));
        fx.server.tick(1);
        assertTrue(Screens.screen(alice).startsWith("[Trade with Bob]"));
        assertTrue(Screens.screen(bob).startsWith("[Trade with Alice]"));

        // cancel ends the open trade, then has nothing left to end
        fx.run(alice, "trade cancel");
        fx.server.tick(1);
        assertEquals("Alice cancelled the trade.", last(bob));
        assertNull(session());
        // The second cancel finds no trade, and only drops pending requests.
        assertEquals(List.of("No open trade. Any pending trade requests were dropped."), fx.run(alice, "trade cancel"));
    }

    @Test
    void invitesAreRefusedByTheRules() {
        assertEquals(List.of("You cannot trade with yourself."), fx.run(alice, "trade Alice"));
        bob.setGameMode(GameMode.CREATIVE);
        assertEquals(List.of("Bob is in creative mode."), fx.run(alice, "trade Bob"));
        bob.setGameMode(GameMode.SURVIVAL);
        bob.teleport(new Location(bob.getWorld(), 40, 64, 0));
        // At 40 blocks along x, Bob is refused as too far away.
        assertEquals(List.of("Bob is too far away."), fx.run(alice, "trade Bob"));
        bob.teleport(alice.getLocation());
        Player carol = fx.join("Carol");
        open();
        assertEquals(List.of("Bob is busy."), fx.run(carol, "trade Bob"));
        // Each side of the check is refused: Bob is busy as the target, and Alice as the sender.
        assertEquals(List.of("You are already trading."), fx.run(alice, "trade Carol"));
    }

    @Test
    void itemsMoneyAndExperienceSwapOnceBothSidesConfirm() throws Exception {
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.EMERALD, 3));
        bob.setLevel(5);
        open();
        // a left click offers the stack, a right click one item; clicking an own offer takes it back
        fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        fx.click(alice, Screens.rawSlotOf(alice, 1), ClickType.RIGHT);
        assertEquals(2, count(alice.getInventory(), Material.EMERALD));
        // Top slot 1 holds Alice's single offered emerald, so clicking it gives it back: 2 becomes
        // 3.
        fx.click(alice, 1, ClickType.LEFT);
        assertEquals(3, count(alice.getInventory(), Material.EMERALD));
        // Bob sees Alice's offer in the other side of the grid, at slot 5.
        assertTrue(Screens.screen(bob).contains("5: DIAMOND x5"), Screens.screen(bob));

        // money and levels are typed in chat
        fx.click(bob, MY_MONEY, ClickType.LEFT);
        fx.chat(bob, "30");
        fx.click(bob, MY_XP, ClickType.LEFT);
        fx.chat(bob, "2");
        assertTrue(Screens.screen(alice).contains("GOLD_NUGGET x1 | Their money | 30 $"), Screens.screen(alice));

        fx.click(alice, ACCEPT, ClickType.LEFT);
        fx.click(bob, ACCEPT, ClickType.LEFT);
        // The first double accept only locks the trade; clicks on the inventory are then refused.
        assertEquals(TradeSession.Phase.LOCKED, session().phase());
        fx.click(alice, Screens.rawSlotOf(alice, 1), ClickType.LEFT);
        assertEquals("The trade is locked, wait a moment.", last(alice));
        // Waits through the freeze of 1 second set in start, until the second round of accepts is
        // allowed.
        fx.until(() -> session().phase() == TradeSession.Phase.CONFIRMING);
        fx.click(alice, ACCEPT, ClickType.LEFT);
        fx.click(bob, ACCEPT, ClickType.LEFT);

        assertTrue(alice.shown().contains("Trade with Bob completed."), alice.shown().toString());
        assertEquals(5, count(bob.getInventory(), Material.DIAMOND));
        assertEquals(0, count(alice.getInventory(), Material.DIAMOND));
        // Alice's 100 grows by Bob's 30 to 130, and Bob is left with 70.
        assertEquals("130", fx.balance(alice));
        assertEquals("70", fx.balance(bob));
        // Two levels moved: Bob goes from 5 to 3, and Alice from 0 to 3.
        assertEquals(3, bob.getLevel());
        assertEquals(3, alice.getLevel());
        assertTrue(alice.shown().contains("You received 30 $ from Bob."), alice.shown().toString());
        // A top inventory of 5 slots is the player's own crafting view, so the trade screen has
        // closed.
        assertEquals(5, alice.getOpenInventory().getTopInventory().getSize());

        List<String> log = fx.run(alice, "trade log");
        assertEquals("Trades of Alice (1)", log.get(0));
        // The log records the two levels as 28 XP, and the emerald, which was taken back, does not
        // appear.
        assertTrue(log.get(1).endsWith("Alice gave 5x Diamond (diamond); Bob gave 30 coins + 28 XP"), log.get(1));
        assertEquals(List.of("You lack the permission shadoweconomy.trade.admin."), fx.run(bob, "trade log all"));
        bob.setPermission("shadoweconomy.trade.admin", true);
        assertEquals(log.get(1), fx.run(bob, "trade log Alice").get(1));
    }

    @Test
    void everyEndingGivesTheOffersBack() throws Exception {
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 4));
        bob.setPermission("shadoweconomy.trade.admin", true);
        // Each Runnable ends a trade in a different way. The list is indexed together with the
        // `told` list of expected messages.
        List<Runnable> endings = List.of(
                () -> { try { fx.click(alice, CANCEL, ClickType.LEFT); } catch (InterruptedException e) { throw new AssertionError(e); } },
                () -> bob.closeInventory(),
                () -> call(new EntityDamageEvent(bob, 1)),
                () -> { alice.setHealth(0); call(new PlayerDeathEvent(alice)); },
                () -> call(new PlayerChangedWorldEvent(bob, bob.getWorld())),
                () -> bob.teleport(bob.getLocation().add(20, 0, 0)),
                () -> fx.run(bob, "trade admin cancel Alice"),
                () -> fx.console("eco reload"));
        List<String> told = List.of("Alice cancelled the trade.", "Bob closed the trade.", "Trade ended: someone took damage.",
                "Trade ended: someone died.", "Trade ended: too far apart.", "Trade ended: too far apart.", "The trade was ended by staff.",
                "Trade ended: the plug-in is reloading.");
        for (int i = 0; i < endings.size(); i++) {
            bob.teleport(alice.getLocation());
            // Bob is brought back first, because the teleport ending moves him 20 blocks away.
            open();
            fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
            assertEquals(0, count(alice.getInventory(), Material.DIAMOND));
            PlayerDropItemEvent drop = new PlayerDropItemEvent(bob, new ItemStack(Material.STONE));
            // Dropping an item is blocked while a trade is open.
            call(drop);
            assertTrue(drop.isCancelled());
            // At index 6, an admin ends the trade, so the listing is checked just before; the
            // phase is still building.
            if (i == 6) assertEquals(List.of("Open trades (1)", " • Alice and Bob: building"), fx.run(bob, "trade admin list"));
            endings.get(i).run();
            // Twelve ticks are allowed for the ending and for the return of the offer.
            fx.server.tick(12);
            assertNull(session(), told.get(i));
            assertTrue(alice.shown().contains(told.get(i)), i + " " + alice.shown());
            // Only the death ending leaves Alice dead; her offer stays out of her inventory until
            // she recovers it.
            if (alice.isDead()) {
                // the dead get their offer through the vault once back
                assertEquals(0, count(alice.getInventory(), Material.DIAMOND));
                alice.setHealth(20);
                assertEquals(List.of("Recovered 1 item stacks from a broken trade."), fx.run(alice, "trade recover"));
            }
            assertEquals(4, count(alice.getInventory(), Material.DIAMOND), told.get(i));
            assertEquals(5, alice.getOpenInventory().getTopInventory().getSize(), told.get(i));
            alice.shown().clear();
        }
        // a quit ends it too
        open();
        // A quit ends the trade, and Alice is left free to trade again.
        fx.server.quit(bob);
        assertEquals("Trade ended: the other player left.", last(alice));
        assertFalse(fx.core.trade().busy(alice));
    }

    /** TRADE-AUTOEND by the housekeeping timer once session-timeout has passed; TRADE-SHUTDOWN gives the offers back too. */
    @Test
    void tooLongATradeOrAServerStopEndsIt() throws Exception {
        fx.edit("trade.yml", "session-timeout: 5m", "session-timeout: 2s");
        fx.console("eco reload");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 4));
        open();
        fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        fx.server.tick(12);
        // Twelve ticks are well inside the 2-second timeout, so the trade is still open.
        assertTrue(fx.core.trade().busy(alice), "not yet timed out");
        // A real two-second sleep comes before the next ticks, which then find the trade expired.
        Thread.sleep(2000);
        fx.server.tick(12);
        assertNull(session());
        assertEquals("Trade ended: it took too long.", last(alice));
        assertEquals(4, count(alice.getInventory(), Material.DIAMOND));

        open();
        fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        // Closing the fixture stops the server, and the open offer is returned to Alice on the way
        // down.
        fx.close();
        assertTrue(alice.shown().contains("Trade ended: the server is stopping."), alice.shown().toString());
        assertEquals(4, count(alice.getInventory(), Material.DIAMOND));
    }

    @Test
    void offersThatDoNotFitWaitInTheVaultForRecover() throws Exception {
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        open();
        fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        // The offer is already in the trade, and all 36 slots are then filled, so the diamonds
        // cannot come back on cancel.
        for (int i = 0; i < 36; i++) alice.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        fx.run(bob, "trade cancel");
        fx.server.tick(2);
        assertTrue(alice.shown().contains("Items from a broken trade wait for you: /trade recover"), alice.shown().toString());
        // With no room, recover repeats the waiting notice and asks for space, keeping the items
        // in the vault.
        assertEquals(List.of("Items from a broken trade wait for you: /trade recover", "Make room in your inventory to get your items back."),
                fx.run(alice, "trade recover"));
        alice.getInventory().clear();
        assertEquals(List.of("Recovered 1 item stacks from a broken trade."), fx.run(alice, "trade recover"));
        assertEquals(5, count(alice.getInventory(), Material.DIAMOND));
        // The vault was emptied by the successful recover.
        assertEquals(List.of("Nothing to recover."), fx.run(alice, "trade recover"));
    }

    @Test
    void heldOffersAndRequestTogglesOutliveACrash() throws Exception {
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        fx.run(bob, "trade toggle");
        // Toggling twice returns Bob to accepting requests, while Carol is left refusing them.
        fx.run(bob, "trade toggle");
        fx.run(fx.join("Carol"), "trade toggle");
        open();
        fx.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        // the crash: the server loses the open trade, the vault keeps the offer
        fx.core.trade().forget(session());
        fx.close();
        fx = Fixture.start(folder);
        alice = fx.join("Alice");
        assertEquals(0, count(alice.getInventory(), Material.DIAMOND));
        // The diamonds are not back at join; they arrive within 41 ticks, with the recovered
        // notice.
        fx.server.tick(41);
        assertEquals(5, count(alice.getInventory(), Material.DIAMOND));
        assertEquals("Recovered 1 item stacks from a broken trade.", last(alice));
        fx.join("Bob");
        fx.join("Carol");
        // The toggles came back from disk: Carol still refuses requests and Bob accepts them.
        assertEquals(List.of("Carol does not accept trade requests."), fx.run(alice, "trade Carol"));
        assertEquals(List.of("Trade request sent to Bob. (60s)"), fx.run(alice, "trade Bob"));
    }

    /**
     * Fires the event through the server's plugin manager, so the trade listeners see it as a real
     * one.
     */
    private static void call(Event event) { Bukkit.getPluginManager().callEvent(event); }
}
