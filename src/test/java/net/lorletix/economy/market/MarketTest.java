/*
 * Drives the auction house end to end through a fixture server, using commands, inventory clicks
 * and chat prompts. Each test starts a fresh fixture in a temporary folder, enables the market and
 * joins players whose balances the assertions expect to start at 100. Results are read back from
 * three places: the shown messages, screen dumps of the open inventory, and the market service
 * itself (listings, claims, holds and stats). Several tests close and restart the fixture on the
 * same folder to check what is persisted. Clicks that prompt for input need the matching chat line
 * before the screen moves on.
 */
package net.lorletix.economy.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.ShadowEconomy;
import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.event.MarketTradeEvent;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.economy.TxType;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

/** The auction house jobs (MKT-*), behind the licence gate: the module is created as Modules.enable would. */
class MarketTest {

    /**
     * JUnit gives each test a new folder, and the restart tests start a second fixture on that
     * same folder so that stored market data is read back.
     */
    @TempDir
    Path folder;
    /**
     * Not final, because restart tests replace it; stop closes whichever fixture is current at the
     * end.
     */
    Fixture f;
    Player alice;
    Player bob;

    /**
     * The market is enabled before the players join, so join-time market handling applies to both
     * Alice and Bob.
     */
    @BeforeEach
    void start() throws Exception {
        f = Fixture.start(folder);
        f.enable("market");
        alice = f.join("Alice");
        bob = f.join("Bob");
    }

    @AfterEach
    void stop() {
        f.close();
    }

    /**
     * Reads through f.core on every call, so after a restart it reaches the new fixture's market
     * rather than the closed one.
     */
    private MarketService market() { return f.core.market(); }

    private static String id(Player p) { return p.getUniqueId().toString(); }

    /**
     * Strips the trailing zeros, so 146.50 becomes "146.5". toPlainString keeps 100.00, which
     * stripTrailingZeros turns into 1E+2, printed as "100".
     */
    private String money(BigDecimal amount) { return amount.stripTrailingZeros().toPlainString(); }

    /**
     * Available money is what can still be spent: money held for bids, offers and requests is not
     * counted, while the balance still includes it (88 against 80 in the request test).
     */
    private String available(Player p) { return money(f.core.economy().available(id(p), f.core.currencies().defaultId())); }

    /**
     * Money goes in as an ordinary deposit in the default currency, so tests can raise a balance
     * above the starting 100.
     */
    private void give(Player p, long amount) {
        f.core.economy().deposit(id(p), f.core.currencies().defaultId(), BigDecimal.valueOf(amount), TxType.DEPOSIT, "test");
    }

    /** Puts the stack in the player's main hand and runs the command. */
    private List<String> holding(Player p, Material type, int amount, String line) {
        // Commands such as ah sell, auction and want act on the main hand, so the stack is placed
        // there before the line runs.
        p.getInventory().setItemInMainHand(new ItemStack(type, amount));
        return f.run(p, line);
    }

    /**
     * Gives the first line of the screen dump, which holds the inventory title in brackets, or an
     * empty string when nothing is open.
     */
    private String title(Player p) { return Screens.screen(p).lines().findFirst().orElse(""); }

    /**
     * An empty slot becomes an empty string, so callers can test isEmpty or startsWith without a
     * null check.
     */
    private String slot(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? "" : Screens.describe(item);
    }

    /**
     * Each claim becomes the item description plus its reason, for example "DIAMOND x4
     * auction:cancelled", so whole claim lists can be compared with List.of.
     */
    private List<String> claims(Player p) {
        return market().claimsOf(id(p)).stream().map(row -> Screens.describe(row.item()) + " " + row.reason()).toList();
    }

    /**
     * Throws if the player has been shown nothing, so it is used only after a step that sends a
     * message.
     */
    private String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    /**
     * Worked numbers: listing for 50 takes a fee of 1 (100 to 99). The sale pays Alice 47.50, so
     * her balance becomes 99 + 47.5 = 146.5, and Bob goes from 100 to 50.
     */
    @Test
    void listByCommandThenBuyFromTheBrowser() throws Exception {
        List<String> shown = holding(alice, Material.DIAMOND, 10, "ah sell 50");
        assertTrue(shown.get(0).startsWith("Listed 10x Diamond for 50 $ #1"), shown.toString());
        assertTrue(alice.getInventory().getItemInMainHand().isEmpty());
        assertEquals("99", f.balance(alice));

        f.run(bob, "ah");
        assertEquals("[Market - All]", title(bob));
        // Slot 9 is the first listing slot of the browser; the description ends with the listing
        // id.
        assertTrue(slot(bob, 9).startsWith("DIAMOND x10 | 10x Diamond #1"), slot(bob, 9));
        f.click(bob, 9, ClickType.LEFT);
        assertEquals("[Listing - Diamond]", title(bob));
        // Slot 29 of the listing screen is the buy button for a fixed-price listing.
        f.click(bob, 29, ClickType.LEFT);
        assertEquals("You bought 10x Diamond for 50 $.", last(bob));
        assertEquals(10, bob.getInventory().getItem(0).getAmount());
        assertEquals("50", f.balance(bob));
        assertEquals("146.5", f.balance(alice));
        assertTrue(last(alice).startsWith("Bob bought 10x Diamond. You received 47.50 $"), last(alice));
        // Once bought, the listing no longer resolves by id, and the seller's stats count the
        // sale.
        assertNull(market().byId(1));
        assertEquals(1, market().statsOf(id(alice)).sold());
    }

    @Test
    void browserTabsSortFilterSearchAndButtons() throws Exception {
        holding(alice, Material.DIAMOND_SWORD, 1, "ah sell 300");
        Thread.sleep(5); // listed a few milliseconds apart, so "newest first" has one answer
        holding(alice, Material.DIRT, 64, "ah sell 20");
        f.run(bob, "ah");
        // Slot 1 is the Weapons category tab, and it shows how many listings it holds.
        assertTrue(slot(bob, 1).contains("Weapons | 1 listings"), slot(bob, 1));
        assertTrue(slot(bob, 9).startsWith("DIRT"), "newest first: " + slot(bob, 9));
        // On slot 52, a left click cycles the sort order and a right click asks for a search word;
        // after switching to cheapest, Dirt at 20 comes before the sword at 300.
        f.click(bob, 52, ClickType.LEFT);
        assertTrue(slot(bob, 52).contains("Sort: cheapest"), slot(bob, 52));
        assertTrue(slot(bob, 9).startsWith("DIRT") && slot(bob, 10).startsWith("DIAMOND_SWORD"));
        // Opening the Weapons tab filters the page down to the sword only.
        f.click(bob, 1, ClickType.LEFT);
        assertEquals("[Market - Weapons]", title(bob));
        assertTrue(slot(bob, 9).startsWith("DIAMOND_SWORD") && slot(bob, 10).isEmpty());

        // On slot 50, a left click cycles the special views (Watched, then Ending soon) and a
        // right click opens the watchlist. Bob watches nothing, so the Watched page shows the
        // cobweb placeholder at 22.
        f.click(bob, 50, ClickType.LEFT);
        assertEquals("[Market - Watched]", title(bob));
        assertTrue(slot(bob, 22).startsWith("COBWEB"), slot(bob, 22));
        f.click(bob, 50, ClickType.LEFT);
        assertEquals("[Market - Ending soon]", title(bob));
        f.click(bob, 50, ClickType.RIGHT);
        assertEquals("[Watchlist]", title(bob));

        f.run(bob, "ah search dirt");
        assertTrue(slot(bob, 9).startsWith("DIRT") && slot(bob, 10).isEmpty());
        f.click(bob, 52, ClickType.RIGHT);
        // The prompt is the second-to-last line because another line is shown after it.
        assertEquals("Type a search word, or cancel.", bob.shown().get(bob.shown().size() - 2));
        f.chat(bob, "alice");
        // The search word "alice" matches both listings through the seller name, not the item.
        assertTrue(slot(bob, 9).startsWith("DIRT") && slot(bob, 10).startsWith("DIAMOND_SWORD"), "seller name matches");
        f.click(bob, 52, ClickType.RIGHT);
        f.chat(bob, "sword");
        assertTrue(slot(bob, 9).startsWith("DIAMOND_SWORD") && slot(bob, 10).isEmpty());
        f.click(bob, 52, ClickType.RIGHT);
        f.chat(bob, "*");
        // With the search cleared the sword is back as the second entry, after Dirt.
        assertTrue(slot(bob, 10).startsWith("DIAMOND_SWORD"), "* clears the search");

        // Each pair is a bottom-bar slot and the index of the title that slot should open.
        for (int[] button : new int[][] {{46, 0}, {47, 1}, {48, 2}, {51, 3}}) {
            f.run(bob, "ah");
            f.click(bob, button[0], ClickType.LEFT);
            assertEquals(List.of("[Claims]", "[My listings]", "[Sell an item]", "[Requests]").get(button[1]), title(bob));
        }
    }

    /**
     * The raw slot of player slot 0 comes from Screens.rawSlotOf. Picking that stack up and
     * clicking slot 22 places it in the sell slot; 29 asks for the price and 40 confirms.
     */
    @Test
    void sellScreenListsTheItemPutInItsSlotAndKeepsWhatIsLeft() throws Exception {
        alice.getInventory().setItem(0, new ItemStack(Material.GOLD_INGOT, 5));
        alice.getInventory().setItem(1, new ItemStack(Material.EMERALD, 3));
        f.run(alice, "ah sell");
        assertEquals("[Sell an item]", title(alice));
        f.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        f.click(alice, 22, ClickType.LEFT);
        f.click(alice, 29, ClickType.LEFT);
        assertEquals("Type the price, or cancel.", alice.shown().get(alice.shown().size() - 2));
        f.chat(alice, "40");
        assertEquals("[Sell an item]", title(alice));
        assertTrue(slot(alice, 22).startsWith("GOLD_INGOT x5") && slot(alice, 29).contains("Price: 40 $"), slot(alice, 29));
        f.click(alice, 40, ClickType.LEFT);
        assertTrue(last(alice).startsWith("Listed 5x Gold Ingot for 40 $ #1"), last(alice));
        assertEquals(5, market().byId(1).amount());
        // After listing, the sell slot shows filler glass or nothing, and the listing amount of 5
        // shows the whole stack was taken.
        assertTrue(slot(alice, 22).startsWith("BLACK") || slot(alice, 22).isEmpty());

        // Closing the screen hands the item in the slot back; leaving during a prompt puts it in the claims.
        f.click(alice, Screens.rawSlotOf(alice, 1), ClickType.LEFT);
        f.click(alice, 22, ClickType.LEFT);
        alice.closeInventory();
        // The returned item shows up only after ticks run. The emeralds land in slot 0 because the
        // listed gold left it empty.
        f.server.tick(2);
        assertEquals(3, alice.getInventory().getItem(0).getAmount());
        f.run(alice, "ah sell");
        f.click(alice, Screens.rawSlotOf(alice, 0), ClickType.LEFT);
        f.click(alice, 22, ClickType.LEFT);
        f.click(alice, 29, ClickType.LEFT);
        // Quitting while the price prompt is open makes the item go to claims with reason
        // sell-menu:closed instead of back to the inventory.
        f.server.quit(alice);
        f.server.tick(2);
        assertEquals(List.of("EMERALD x3 sell-menu:closed"), claims(alice));

        // A stop with the screen open claims nothing for an item that was taken back out of the slot.
        bob.getInventory().setItem(0, new ItemStack(Material.EMERALD, 3));
        f.run(bob, "ah sell");
        // Bob puts the emeralds in the sell slot, clicks 31, then takes them out of 22 and back
        // into his own slot 0 before the fixture closes. After the restart his claim list must be
        // empty.
        f.click(bob, Screens.rawSlotOf(bob, 0), ClickType.LEFT);
        f.click(bob, 22, ClickType.LEFT);
        f.click(bob, 31, ClickType.LEFT);
        f.click(bob, 22, ClickType.LEFT);
        f.click(bob, Screens.rawSlotOf(bob, 0), ClickType.LEFT);
        f.close();
        f = Fixture.start(folder);
        f.enable("market");
        assertEquals(List.of(), claims(bob));
    }

    @Test
    void sellScreenAuctionWithHintBuyNowRelistAndBundle() throws Exception {
        give(alice, 200);
        alice.getInventory().setItem(3, new ItemStack(Material.DIAMOND, 7));
        alice.getInventory().setItem(5, new ItemStack(Material.DIRT, 10));
        f.run(alice, "ah sell");
        f.click(alice, Screens.rawSlotOf(alice, 3), ClickType.LEFT);
        f.click(alice, 22, ClickType.LEFT);
        // Slot 30 switches to auction mode. The price hint at slot 20 is filled in later, so the
        // test waits for it: 250 per diamond in the server shop times 7 gives 1,750.
        f.click(alice, 30, ClickType.LEFT);
        f.until(() -> slot(alice, 20).startsWith("COMPARATOR"));
        assertEquals("COMPARATOR x1 | Price hint | Server shop (250 $): 1,750 $", slot(alice, 20));
        // Clicking the hint copies its value into the start price.
        f.click(alice, 20, ClickType.LEFT);
        assertTrue(slot(alice, 29).contains("Start price: 1,750 $"), slot(alice, 29));
        // Slot 32 asks for the buy-now price in chat.
        f.click(alice, 32, ClickType.LEFT);
        f.chat(alice, "2000");
        assertTrue(slot(alice, 32).startsWith("DIAMOND x1 | Buy-now price: 2,000 $"), slot(alice, 32));
        // After the clicks on 31 and 33 and the confirm at 40, the listing must be an auction with
        // auto-relist on and a buy-now of 2000.
        f.click(alice, 31, ClickType.LEFT);
        f.click(alice, 33, ClickType.LEFT);
        f.click(alice, 40, ClickType.LEFT);
        // The remaining time may show as 6d 23h or 7d 0h depending on how much time has passed
        // when it is rounded. The 35 fee is 2% of the 1,750 start.
        assertTrue(last(alice).matches("Auction started: 7x Diamond from 1,750 \\$ #1, (6d 23h|7d 0h), fee 35 \\$.*"), last(alice));
        Listing listing = market().byId(1);
        assertTrue(listing.kind() == Listing.Kind.AUCTION && listing.autoRelist() && listing.binPrice().intValue() == 2000);

        // The screen stays open after listing. A price of 30 and the bundle button at 24 open a
        // confirm, and slot 11 accepts it.
        f.click(alice, 29, ClickType.LEFT);
        f.chat(alice, "30");
        f.click(alice, 24, ClickType.LEFT);
        assertEquals("[List the bundle?]", title(alice));
        f.click(alice, 11, ClickType.LEFT);
        // Only the 10 dirt were left in storage, so the bundle has 1 stack, and inventory slot 5
        // is emptied.
        assertEquals("Bundle of 1 items listed for 30 $.", alice.shown().get(alice.shown().size() - 1));
        assertEquals(10, market().byId(2).totalItems());
        assertNull(alice.getInventory().getItem(5));
    }

    /**
     * The bundle takes every storage stack: 64 + 10 + 3 = 77 items. The buyer gets them back as
     * three separate stacks in the same order.
     */
    @Test
    void bundleListsEveryStorageStackAndIsDeliveredWhole() throws Exception {
        alice.getInventory().addItem(new ItemStack(Material.DIRT, 64), new ItemStack(Material.STONE, 10), new ItemStack(Material.APPLE, 3));
        assertEquals("Bundle of 3 items listed for 80 $.", f.run(alice, "ah bundle 80").get(0));
        assertTrue(alice.getInventory().firstEmpty() == 0 && alice.getInventory().getItem(1) == null);
        assertEquals(77, market().byId(1).totalItems());
        f.run(bob, "ah view 1");
        f.click(bob, 29, ClickType.LEFT);
        assertTrue(bob.shown().contains("You received a bundle of 3 items."), bob.shown().toString());
        assertEquals(List.of(64, 10, 3), List.of(bob.getInventory().getItem(0).getAmount(),
                bob.getInventory().getItem(1).getAmount(), bob.getInventory().getItem(2).getAmount()));
    }

    /**
     * Bob's first bid holds 20 (available 80) and removes the buy-now price. Carol's maximum of 90
     * is held in full (available 10), and she is placed at 21, one step above Bob. Bob is outbid,
     * so his 20 is released.
     */
    @Test
    void auctionBidsAutoBidOutbidAndAdminEnd() throws Exception {
        Player carol = f.join("Carol");
        assertTrue(holding(alice, Material.DIAMOND, 1, "ah auction 20 1h 500").get(0).startsWith("Auction started: 1x Diamond from 20 $ #1"));
        f.run(bob, "ah view 1");
        assertTrue(slot(bob, 29).contains("Buy now 500 $"));
        f.click(bob, 31, ClickType.LEFT);
        assertTrue(last(bob).startsWith("You bid 20 $ on Diamond"), last(bob));
        assertEquals("80", available(bob));
        assertTrue(last(alice).contains("buy-now price of Diamond was removed"));
        assertFalse(slot(bob, 29).contains("Buy now"));

        f.run(carol, "ah view 1");
        f.click(carol, 33, ClickType.LEFT);
        assertEquals("Type your highest bid (at least 21 $), or cancel.", last(carol));
        f.chat(carol, "90");
        assertTrue(last(carol).startsWith("You bid 21 $ on Diamond. Max: 90 $"), last(carol));
        assertEquals("You were outbid on Diamond #1: 21 $", last(bob));
        assertEquals("100", available(bob));
        assertEquals("10", available(carol));

        // Bob's command bid of 50 is answered by Carol's maximum: her bid rises to 51.05, Bob is
        // only told the new minimum of 52.10, and none of his money is held.
        assertEquals(List.of("Bid at least 52.10 $."), f.run(bob, "ah bid 1 50"));
        assertEquals("51.05", money(market().byId(1).bid()));
        assertEquals("100", available(bob));

        // The console gets no reply lines. Settlement runs on later ticks: Carol pays 51.05 (100
        // to 48.95), and the diamond goes to her claims.
        assertEquals(List.of(), f.console("ah admin end 1"));
        f.server.tick(2);
        assertEquals("48.95", f.balance(carol));
        assertEquals("You won Diamond for 51.05 $! It is in your claims.", carol.shown().stream().filter(l -> l.startsWith("You won")).findFirst().orElse(""));
        assertEquals("148.1", f.balance(alice));
        f.run(carol, "ah claims");
        // The claims screen fills in later, so the test waits for the item before clicking it.
        f.until(() -> slot(carol, 10).startsWith("DIAMOND"));
        f.click(carol, 10, ClickType.LEFT);
        f.until(() -> carol.shown().contains("Collected Diamond."));
        assertEquals(Material.DIAMOND, carol.getInventory().getItem(0).getType());
        assertEquals(List.of(), claims(carol));
    }

    /**
     * On the seller's view, 27 is info paper, 31 is the cancel TNT and 33 toggles auto-relist,
     * which shows lime dye when on. Cancelling a listing with no bids returns the item as a claim.
     */
    @Test
    void sellerTogglesRelistAndCancelsOnlyWithoutBids() throws Exception {
        holding(alice, Material.DIAMOND, 4, "ah sell 50");
        f.run(alice, "ah view 1");
        assertTrue(slot(alice, 27).startsWith("PAPER") && slot(alice, 31).startsWith("TNT"), Screens.screen(alice));
        f.click(alice, 33, ClickType.LEFT);
        assertTrue(market().byId(1).autoRelist() && slot(alice, 33).startsWith("LIME_DYE"));
        f.click(alice, 31, ClickType.LEFT);
        assertEquals("Listing of Diamond cancelled.", last(alice));
        assertEquals(List.of("DIAMOND x4 auction:cancelled"), claims(alice));
        assertNull(market().byId(1));

        holding(alice, Material.DIAMOND, 1, "ah auction 10");
        f.run(bob, "ah bid 2 10");
        f.run(alice, "ah view 2");
        // Once an auction has a bid, the cancel slot shows a barrier and the listing stays active.
        assertTrue(slot(alice, 31).startsWith("BARRIER"));
        f.click(alice, 31, ClickType.LEFT);
        assertEquals("This listing cannot be cancelled.", last(alice));
        assertTrue(market().byId(2).active());
    }

    @Test
    void myListingsBidsAndStats() throws Exception {
        holding(alice, Material.DIAMOND, 1, "ah auction 10");
        holding(alice, Material.DIRT, 8, "ah sell 16");
        f.run(bob, "ah bid 1 12");
        f.run(alice, "ah mine");
        assertEquals("[My listings]", title(alice));
        assertTrue(slot(alice, 10).startsWith("DIAMOND") && slot(alice, 11).startsWith("DIRT"), Screens.screen(alice));
        f.run(bob, "ah mine");
        // Bob has no listings, so his page shows the cobweb placeholder; its slot depends on the
        // layout, hence the two checks.
        assertTrue(slot(bob, 22).startsWith("COBWEB") || slot(bob, 31).startsWith("COBWEB"), Screens.screen(bob));
        f.click(bob, 47, ClickType.LEFT);
        // Slot 47 switches to the auctions Bob has bid on, and clicking one opens its listing
        // screen.
        assertEquals("[My bids]", title(bob));
        assertTrue(slot(bob, 10).startsWith("DIAMOND"), Screens.screen(bob));
        f.click(bob, 10, ClickType.LEFT);
        assertEquals("[Listing - Diamond]", title(bob));

        f.run(bob, "ah view 2");
        // Buying the dirt for 16 gives each side one sale or purchase in the stats. Bob has no
        // sales, so his best entry reads "- 0 $".
        f.click(bob, 29, ClickType.LEFT);
        assertEquals(List.of("Market stats: sold 1, bought 0, earned 16 $, spent 0 $, active 1, best Dirt 16 $"), f.run(alice, "ah stats"));
        assertEquals(List.of("Market stats: sold 0, bought 1, earned 0 $, spent 16 $, active 0, best - 0 $"), f.run(bob, "ah stats"));
    }

    /**
     * Offers hold money. Carol's 25 (via view slot 27 and chat) leaves her 75, and Bob's 30 and 10
     * leave him 60. Refusing the dirt offer with a right click gives Bob back 10.
     */
    @Test
    void offersAreHeldThenAcceptedRefusedOrWithdrawn() throws Exception {
        Player carol = f.join("Carol");
        holding(alice, Material.DIAMOND, 1, "ah sell 50");
        holding(alice, Material.DIRT, 1, "ah sell 20");
        assertEquals(List.of("Offer of 30 $ sent to Alice."), f.run(bob, "ah offer 1 30 please"));
        assertEquals("Bob offers 30 $ for Diamond #1. /ah offers", last(alice));
        f.run(carol, "ah view 1");
        f.click(carol, 27, ClickType.LEFT);
        f.chat(carol, "25");
        assertEquals("75", available(carol));
        f.run(bob, "ah offer 2 10");
        assertEquals("60", available(bob));

        f.run(alice, "ah offers");
        f.until(() -> slot(alice, 12).startsWith("DIRT"));
        f.click(alice, 12, ClickType.RIGHT);
        assertEquals("Your offer on listing #2 was refused.", last(bob));
        assertEquals("70", available(bob));
        // Accepting Bob's 30 moves the diamond to his claims and releases Carol's competing offer
        // (back to 100). Alice ends at 127.1: 100 minus fees of 1 and 0.40, plus 28.50 for the
        // sale.
        f.click(alice, 10, ClickType.LEFT);
        assertEquals("[Accept 30 $ from Bob?]", title(alice));
        f.click(alice, 11, ClickType.LEFT);
        assertEquals("Sold Diamond to Bob for 30 $.", last(alice));
        assertEquals("70", f.balance(bob));
        assertEquals(List.of("DIAMOND x1 auction:offer"), claims(bob));
        assertEquals("100", available(carol));
        assertEquals("127.1", f.balance(alice));

        f.run(carol, "ah offer 2 15");
        f.run(carol, "ah offers mine");
        f.until(() -> slot(carol, 10).startsWith("DIRT"));
        // On the buyer's own-offers page, a left click withdraws the offer and releases the held
        // 15.
        f.click(carol, 10, ClickType.LEFT);
        assertEquals("Offer withdrawn.", last(carol));
        assertEquals("100", available(carol));
    }

    /**
     * A request for 10 logs at 2 each holds 20 (available 80). Bob delivers 6 and earns 12 minus
     * tax, 11.40. Alice pays 12 (balance 88), while 8 stays held for the 4 still wanted.
     */
    @Test
    void buyRequestsAreFilledFromInventoryAndCancelled() throws Exception {
        assertEquals(List.of("Request created: 10x Oak Log for 20 $."), holding(alice, Material.OAK_LOG, 1, "ah want 10 2"));
        assertEquals("80", available(alice));
        bob.getInventory().setItem(0, new ItemStack(Material.OAK_LOG, 6));
        f.run(bob, "ah want");
        assertEquals("[Requests]", title(bob));
        f.until(() -> slot(bob, 10).startsWith("OAK_LOG"));
        f.click(bob, 10, ClickType.LEFT);
        assertEquals("Delivered 6x Oak Log for 11.40 $.", last(bob));
        assertNull(bob.getInventory().getItem(0));
        assertEquals("111.4", f.balance(bob));
        assertEquals(List.of("OAK_LOG x6 auction:request"), claims(alice));
        assertTrue(alice.shown().contains("Bob delivered 6x Oak Log. 4 left."));
        assertEquals("88", f.balance(alice));
        assertEquals("80", available(alice));

        f.run(alice, "ah want mine");
        f.until(() -> slot(alice, 10).startsWith("OAK_LOG"));
        f.click(alice, 10, ClickType.LEFT);
        assertEquals("[Cancel the request for Oak Log?]", title(alice));
        // Cancelling returns the 8 still held for the 4 undelivered logs, so available catches up
        // with the balance of 88.
        f.click(alice, 11, ClickType.LEFT);
        assertEquals("Request cancelled. 8 $ returned.", last(alice));
        assertEquals("88", available(alice));

        // Slot 48 on the requests page starts a new request with two prompts, amount then price
        // per item: 5 at 3 holds 15 (88 to 73).
        f.click(alice, 48, ClickType.LEFT);
        f.chat(alice, "5");
        assertEquals("Type the price per item for 5 Oak Log, or cancel.", alice.shown().get(alice.shown().size() - 1));
        f.chat(alice, "3");
        assertEquals("Request created: 5x Oak Log for 15 $.", last(alice));
        assertEquals("73", available(alice));
    }

    @Test
    void watchlistTellsOfMatchingNewListings() throws Exception {
        // The watch on diamond has a limit of 100. A diamond at 500 and an unwatched dirt listing
        // send Bob nothing, while the word sword matches Iron Sword.
        assertEquals(List.of("Now watching diamond."), f.run(bob, "ah watch add diamond 100"));
        f.run(bob, "ah watch add sword");
        holding(alice, Material.DIAMOND, 10, "ah sell 50");
        assertEquals("[Watch] Diamond listed for 50 $ (10x, #1)", last(bob));
        int seen = bob.shown().size();
        holding(alice, Material.DIAMOND, 10, "ah sell 500");
        holding(alice, Material.DIRT, 10, "ah sell 5");
        assertEquals(seen, bob.shown().size());
        holding(alice, Material.IRON_SWORD, 1, "ah sell 500");
        assertEquals("[Watch] Iron Sword listed for 500 $ (1x, #4)", last(bob));

        f.run(bob, "ah");
        f.click(bob, 50, ClickType.LEFT);
        assertEquals("[Market - Watched]", title(bob));
        String watched = slot(bob, 9) + slot(bob, 10);
        // The Watched view lists exactly the two matching listings.
        assertTrue(watched.contains("10x Diamond #1") && watched.contains("1x Iron Sword #4") && slot(bob, 11).isEmpty(), Screens.screen(bob));

        f.run(bob, "ah watch");
        assertEquals("[Watchlist]", title(bob));
        assertTrue(slot(bob, 10).startsWith("DIAMOND") && slot(bob, 11).startsWith("PAPER"), Screens.screen(bob));
        // Clicking an entry on the watchlist removes it. Slot 33 adds a watch through two prompts,
        // a word and then a number, and slot 35 on a listing screen watches that item.
        f.click(bob, 10, ClickType.LEFT);
        assertEquals("Stopped watching Diamond <= 100.", last(bob));
        f.click(bob, 33, ClickType.LEFT);
        f.chat(bob, "dirt");
        f.chat(bob, "0");
        assertEquals("Now watching dirt.", last(bob));
        f.run(bob, "ah view 1");
        f.click(bob, 35, ClickType.LEFT);
        assertEquals("Now watching Diamond.", last(bob));
        // The quotes are stripped from the descriptions before comparing. The order shows the
        // remaining watch first, then the ones added later.
        assertEquals(List.of("sword", "Dirt", "Diamond"), market().watchesOf(id(bob)).stream().map(WatchEntry::describe).map(d -> d.replace("\"", "")).toList());
    }

    /**
     * Bob lacks the admin permission. Removing a fixed listing returns the item as a claim, and
     * removing the auction releases Bob's held 40. A second end on the removed auction reports it
     * gone.
     */
    @Test
    void adminRemovesEndsAndExpires() throws Exception {
        holding(alice, Material.DIAMOND, 1, "ah sell 50");
        holding(alice, Material.GOLD_INGOT, 1, "ah auction 10");
        f.run(bob, "ah bid 2 40");
        assertTrue(f.run(bob, "ah admin expire").get(0).contains("permission"));
        assertEquals(List.of("Listing #1 removed."), f.console("ah admin remove 1"));
        assertEquals(List.of("DIAMOND x1 auction:cancelled"), claims(alice));
        Player admin = f.join("Admin");
        admin.setOp(true);
        assertEquals(List.of("Listing #2 removed."), f.run(admin, "ah admin remove 2"));
        assertEquals("100", available(bob));
        assertEquals(List.of("That listing is gone."), f.run(admin, "ah admin end 2"));
        f.run(admin, "ah admin expire");
        // The expire run finishes on a later tick, and its report comes after that.
        f.server.tick(2);
        assertEquals("Expired listings processed.", last(admin));
    }

    /**
     * Shortens the configured duration and reloads, so the 1s listings can expire within the test.
     */
    @Test
    void expiryTimerSettlesReturnsRelistsAndWarns() throws Exception {
        f.edit("market.yml", "  duration: 48h", "  duration: 1s");
        f.console("eco reload");
        holding(alice, Material.DIAMOND, 2, "ah sell 10 1s");
        holding(alice, Material.GOLD_INGOT, 1, "ah auction 10 1s");
        f.run(bob, "ah bid 2 10");
        market().byId(2).expiresAt(System.currentTimeMillis()); // a bid in the last 30 s extends the auction
        holding(alice, Material.EMERALD, 1, "ah sell 10 1s");
        market().toggleAutoRelist(market().byId(3));
        // A 55s auction with Bob leading does not expire, but it should get an ending-soon warning
        // when the timer runs.
        holding(alice, Material.IRON_INGOT, 1, "ah auction 10 55s");
        f.run(bob, "ah bid 4 10");
        assertEquals(List.of("Request created: 5x Oak Log for 10 $."), holding(bob, Material.OAK_LOG, 1, "ah want 5 2 1s"));
        holding(alice, Material.DIRT, 1, "ah sell 10");
        f.run(bob, "ah offer 5 5");
        // Waits past the 1s expiries, then runs enough ticks for the expiry timer. Bob ends with a
        // balance of 90 after paying 10 for the gold, and with 80 available because his 10 bid on
        // the iron auction is still held.
        Thread.sleep(1100);
        f.server.tick(300);
        assertTrue(bob.shown().contains("Your offer on listing #5 expired."), bob.shown().toString());
        assertTrue(alice.shown().contains("Your listing of 2x Diamond expired. It is in your claims."), alice.shown().toString());
        assertEquals(List.of("DIAMOND x2 auction:expired"), claims(alice));
        assertTrue(bob.shown().contains("You won Gold Ingot for 10 $! It is in your claims."), bob.shown().toString());
        assertEquals(List.of("GOLD_INGOT x1 auction:won"), claims(bob));
        assertTrue(alice.shown().contains("Emerald was relisted. 2 relists left."), alice.shown().toString());
        // The relisted emerald comes back under a new id, 6.
        assertEquals(Material.EMERALD, market().byId(6).item().getType());
        assertTrue(bob.shown().stream().anyMatch(l -> l.startsWith("The auction you lead for Iron Ingot ends in")), bob.shown().toString());
        assertTrue(bob.shown().contains("Your request for Oak Log expired. 5 undelivered."), bob.shown().toString());
        assertEquals("80", available(bob));
        assertEquals("90", f.balance(bob));
    }

    /**
     * The pending-claims notice is delayed after join. None shows within 39 ticks, then it reports
     * both claims, the cancelled diamond and the removed dirt.
     */
    @Test
    void joinTellsOfPendingClaims() throws Exception {
        holding(alice, Material.DIAMOND, 1, "ah sell 50");
        f.run(alice, "ah view 1");
        f.click(alice, 31, ClickType.LEFT);
        holding(alice, Material.DIRT, 1, "ah sell 5");
        f.console("ah admin remove 2");
        f.server.quit(alice);
        Player back = f.join("Alice");
        f.server.tick(39);
        assertFalse(back.shown().stream().anyMatch(l -> l.contains("to collect")));
        f.until(() -> back.shown().contains("You have 2 things to collect: /ah claims"));
        f.run(back, "ah claims");
        f.until(() -> slot(back, 51).startsWith("CHEST"));
        // Slot 51 collects every claim at once.
        f.click(back, 51, ClickType.LEFT);
        assertEquals("Collected 2 items.", last(back));
        assertEquals(List.of(), claims(back));
    }

    /**
     * None of these refusals takes the item or money, and no listing is created.
     */
    @Test
    void listingRulesRefuseWithoutTakingTheItem() {
        assertTrue(holding(alice, Material.BARRIER, 1, "ah sell 10").get(0).endsWith("cannot be sold on the market."));
        assertEquals(List.of("The price must be at least 1 $."), holding(alice, Material.DIRT, 1, "ah sell 0.5"));
        assertEquals(List.of("The price may not be above 100M $."), f.run(alice, "ah sell 200000000"));
        // The start price is 30 and the buy-now 20; the buy-now must be at least the start price.
        assertEquals(List.of("The price must be at least 30 $."), f.run(alice, "ah auction 30 1h 20"));
        // A listing at 10000 needs a 200 fee (2%) against a balance of 100, leaving 100 missing.
        assertEquals(List.of("Not enough money. Missing: 100 $"), f.run(alice, "ah sell 10000"));
        assertTrue(f.run(alice, "ah sell 10 soon").get(0).startsWith("Not a valid duration: soon"));
        alice.setGameMode(GameMode.CREATIVE);
        assertEquals(List.of("Not allowed in creative mode."), f.run(alice, "ah sell 10"));
        alice.setGameMode(GameMode.SURVIVAL);
        alice.setPermission("shadoweconomy.market.sell", false);
        assertTrue(f.run(alice, "ah sell 10").get(0).contains("permission"));
        alice.setPermission("shadoweconomy.market.sell", null);
        assertEquals(Material.DIRT, alice.getInventory().getItemInMainHand().getType());
        assertEquals("100", f.balance(alice));
        assertEquals(0, market().activeCount());

        // Five listings fill the default limit. The slots.6 permission allows a sixth, and a 30d
        // request is capped at 7 days.
        for (int i = 0; i < 5; i++) holding(alice, Material.DIRT, 1, "ah sell 1 30d");
        assertEquals(List.of("You can have at most 5 listings."), holding(alice, Material.DIRT, 1, "ah sell 1"));
        alice.setPermission("shadoweconomy.market.slots.6", true);
        assertTrue(f.run(alice, "ah sell 1").get(0).startsWith("Listed"));
        assertTrue(market().byId(1).millisLeft() <= 7 * 86_400_000L, "the longest listing is 7 days");
        alice.setOp(true);
        alice.setPermission("shadoweconomy.market.slots.7", true);
        // As op, Alice pays no fee. A listing this large is announced to other players, here Bob,
        // with id 7.
        List<String> big = holding(alice, Material.DIRT, 1, "ah sell 100000");
        assertTrue(big.get(big.size() - 1).endsWith("fee 0 $"), "tax bypass pays no fee: " + big);
        assertEquals("[Market] Alice listed 1x Dirt for 100,000 $ #7", last(bob));
    }

    /**
     * Bob first has 100, so a bid of 150 is short by 50. With 200, a maximum of 120 holds 120
     * while the visible bid stays at the start of 100. The next minimum is 125.
     */
    @Test
    void bidRulesRaiseOwnMaximumAndExtendNearTheEnd() {
        holding(alice, Material.DIAMOND, 1, "ah auction 100 1h");
        holding(alice, Material.DIRT, 1, "ah sell 10");
        assertEquals(List.of("That is your own listing."), f.run(alice, "ah bid 1 200"));
        assertEquals(List.of("That is not an auction, or it has no buy-now price."), f.run(bob, "ah bid 2 20"));
        assertEquals(List.of("Bid at least 100 $."), f.run(bob, "ah bid 1 99"));
        assertEquals(List.of("That listing is gone."), f.run(bob, "ah bid 9 100"));
        assertEquals(List.of("Not enough money. Missing: 50 $"), f.run(bob, "ah bid 1 150"));

        give(bob, 100);
        f.run(bob, "ah bid 1 120");
        assertEquals("80", available(bob));
        assertEquals(List.of("Bid at least 125 $."), f.run(bob, "ah bid 1 110"));
        // Raising his own maximum to 200 holds all of Bob's 200 but leaves the visible bid at 100.
        f.run(bob, "ah bid 1 200");
        assertEquals("0", available(bob));
        assertEquals("100", money(market().byId(1).bid()));
        assertEquals("200", money(market().myMaximum(market().byId(1), id(bob))));

        // With only 10 s left, Carol's maximum of 300 beats Bob's 200 at 205. The bid extends the
        // end to 30 s, and the seller is told.
        market().byId(1).expiresAt(System.currentTimeMillis() + 10_000L);
        Player carol = f.join("Carol");
        give(carol, 200);
        f.run(carol, "ah bid 1 300");
        assertEquals("205", money(market().byId(1).bid()));
        assertTrue(market().byId(1).millisLeft() > 25_000L);
        assertEquals("The auction of Diamond was extended: it now ends in 30s.", last(alice));
    }

    /**
     * The seller's own listing screen has no buy button. A 15,000 purchase asks for confirmation,
     * and slot 15 leaves it unbought.
     */
    @Test
    void buyingRulesConfirmVetoAndFullInventory() throws Exception {
        holding(alice, Material.DIRT, 64, "ah sell 20");
        f.run(alice, "ah view 1");
        f.click(alice, 29, ClickType.LEFT);
        assertTrue(slot(alice, 29).isEmpty() && slot(alice, 27).startsWith("PAPER"), "the seller gets no buy button");
        assertEquals(Material.DIRT, market().byId(1).item().getType());

        give(bob, 20000);
        give(alice, 300);
        holding(alice, Material.DIAMOND, 1, "ah sell 15000");
        f.run(bob, "ah view 2");
        f.click(bob, 29, ClickType.LEFT);
        assertEquals("[Buy for 15,000 $?]", title(bob), Screens.screen(bob) + bob.shown());
        f.click(bob, 15, ClickType.LEFT);
        assertTrue(market().byId(2).active());

        // The listener cancels each MarketTradeEvent while veto[0] is true. The purchase then
        // leaves the listing active and Bob's balance at 20100, 100 plus the 20000 given.
        boolean[] veto = {true};
        f.server.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(MarketTradeEvent event) { event.setCancelled(veto[0]); }
        }, f.server.plugin());
        f.run(bob, "ah view 1");
        f.click(bob, 29, ClickType.LEFT);
        assertTrue(market().byId(1).active());
        assertEquals("20100", f.balance(bob));
        veto[0] = false;

        // With all 36 storage slots full, the bought dirt goes to claims. Collecting it fails for
        // the same reason and keeps the claim.
        for (int i = 0; i < 36; i++) bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        f.run(bob, "ah view 1");
        f.click(bob, 29, ClickType.LEFT);
        assertTrue(bob.shown().contains("Your inventory was full, so it went to your claims: /ah claims"), bob.shown().toString());
        assertEquals(List.of("DIRT x64 auction:bought"), claims(bob));
        f.run(bob, "ah claims");
        f.until(() -> slot(bob, 10).startsWith("DIRT"));
        f.click(bob, 10, ClickType.LEFT);
        assertEquals("Your inventory is full.", last(bob));
        assertEquals(1, claims(bob).size());
    }

    @Test
    void offerAndRequestRules() {
        holding(alice, Material.DIAMOND, 1, "ah sell 50");
        assertEquals(List.of("That is your own listing."), f.run(alice, "ah offer 1 30"));
        assertEquals(List.of("The price must be at least 1 $."), f.run(bob, "ah offer 1 0.5"));
        assertEquals(List.of("You cannot afford that offer. Missing: 100 $"), f.run(bob, "ah offer 1 200"));
        assertEquals(List.of("That listing is gone."), f.run(bob, "ah offer 7 20"));

        // The request command needs a held item. A request for 100 at 2 costs 200 against 100.
        assertEquals(List.of("Hold the item you want to request."), holding(bob, Material.AIR, 1, "ah want 5 2"));
        assertEquals(List.of("You cannot afford that. Missing: 100 $"), holding(bob, Material.OAK_LOG, 1, "ah want 100 2"));
        // The 4 logs at 2 hold 8. fill refuses the requester and a player without logs. With 10
        // logs it delivers only the 4 wanted, leaving 6, and the filled request is gone.
        f.run(bob, "ah want 4 2");
        WantAd want = market().offers().wantsOf(id(bob)).get(0);
        assertEquals(OfferBook.Outcome.OWN_LISTING, market().offers().fill(bob, want, 4).outcome());
        assertEquals(OfferBook.Outcome.NO_ITEMS, market().offers().fill(alice, want, 4).outcome());
        alice.getInventory().setItem(0, new ItemStack(Material.OAK_LOG, 10));
        assertEquals(4, market().offers().fill(alice, want, 10).count());
        assertEquals(6, alice.getInventory().getItem(0).getAmount());
        assertEquals(OfferBook.Outcome.NOT_FOUND, market().offers().fill(alice, market().offers().request(want.id()), 1).outcome());
        // Bob paid the 8 from the hold, so balance and available are both 92.
        assertEquals("92", f.balance(bob));
        assertEquals("92", available(bob));
    }

    /** MKT-SYNC: listing, bid, offer and request changes of another server on one database apply here. */
    @Test
    void otherServersListingOpsAndReleasesApplyHere() throws Exception {
        // A second SyncBus, named beta, runs on the same core. It records every "mkt" message and
        // publishes as if from another server.
        SyncBus here = f.network("alpha", true);
        SyncBus there = new SyncBus(f.core, true, false, "beta", 500, 60_000);
        List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        there.on("mkt", got::add);
        there.start();
        try {
            f.run(bob, "ah watch add dirt");
            holding(alice, Material.DIAMOND, 1, "ah auction 10");
            holding(alice, Material.DIRT, 1, "ah sell 20");
            f.run(bob, "ah bid 1 30");
            f.run(bob, "ah offer 2 5");
            holding(bob, Material.OAK_LOG, 1, "ah want 2 2");
            // Bob's holds are 30 for the bid, 5 for the offer and 4 for the request, so 100 - 39 =
            // 61.
            assertEquals("61", available(bob));
            // New listings are sent as "+|id" and a changed one (the bid) as "=|id".
            f.until(() -> got.containsAll(List.of("+|1", "+|2", "=|1")));

            // The bidoff, reloff and relwant messages release Bob's bid, offer and request holds,
            // bringing him back to 100.
            there.publish("bidoff", SyncBus.join(1, id(bob)));
            there.publish("reloff", "1");
            there.publish("relwant", "1");
            f.until(() -> available(bob).equals("100"));
            // "-|2" drops the listing here, and "+|2" loads it again, which also runs the watch
            // check for Bob.
            there.publish("mkt", "-|2");
            f.until(() -> market().byId(2) == null);
            int seen = bob.shown().size();
            there.publish("mkt", "+|2");
            f.until(() -> bob.shown().size() > seen);
            assertEquals("[Watch] Dirt listed for 20 $ (1x, #2)", bob.shown().get(seen));
            assertTrue(market().byId(2).active());

            f.console("ah admin remove 2");
            String told = "You have 1 things to collect: /ah claims";
            assertFalse(alice.shown().contains(told));
            // A "claim" message naming Alice's id makes this server tell her about her claim.
            there.publish("claim", id(alice));
            f.until(() -> alice.shown().contains(told));
        } finally {
            there.shutdown();
        }
    }

    /** MKT-API / MKT-PAPI: the price suggestion (shop price, then recent sales) and the listing counts. */
    @Test
    void apiAndPlaceholdersReadTheMarket() throws Exception {
        // With no sales yet, the suggested diamond price is the shop price of 250. After 10
        // diamonds sell for 50, it becomes 5 per item.
        ShadowEconomyAPI api = ShadowEconomy.get();
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        assertEquals(250.0, api.marketPrice(diamond));
        holding(alice, Material.DIAMOND, 10, "ah sell 50");
        holding(alice, Material.DIRT, 1, "ah sell 5");
        assertEquals(2, api.activeListings());
        String counts = "%shadoweconomy_market_listings% %shadoweconomy_market_total%";
        // Each side shows the player's own listing count, then the total: Alice 2 and 2, Bob 0 and
        // 2.
        assertEquals("2 2 0 2", f.server.server().setPlaceholders(alice, counts) + " " + f.server.server().setPlaceholders(bob, counts));
        f.run(bob, "ah view 1");
        f.click(bob, 29, ClickType.LEFT);
        assertEquals(5.0, api.marketPrice(diamond));
        assertEquals(1, api.activeListings());
    }

    @Test
    void listingsBidsOffersAndWatchesSurviveARestart() throws Exception {
        holding(alice, Material.DIAMOND, 3, "ah sell 50");
        holding(alice, Material.GOLD_INGOT, 1, "ah auction 10");
        f.run(bob, "ah bid 2 30");
        f.run(bob, "ah offer 1 20");
        f.run(bob, "ah watch add dirt");
        f.close();
        // After the restart Bob has to join again. His 50 available means the 30 bid and 20 offer
        // holds were restored.
        f = Fixture.start(folder);
        f.enable("market");
        bob = f.join("Bob");
        assertEquals(2, market().activeCount());
        assertEquals(3, market().byId(1).amount());
        assertEquals("50", available(bob));
        assertTrue(market().leading(market().byId(2), id(bob)));
        assertEquals(1, market().watchesOf(id(bob)).size());
        // His restored leading bid of 30 keeps the minimum at 31. The stats still read zero
        // because he has bought nothing.
        assertEquals(List.of("Bid at least 31 $."), f.run(bob, "ah bid 2 30"));
        assertEquals("Market stats: sold 0, bought 0, earned 0 $, spent 0 $, active 0, best - 0 $", f.run(bob, "ah stats").get(0));
    }
}
