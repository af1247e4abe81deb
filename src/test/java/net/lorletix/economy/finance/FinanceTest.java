/*
 * Exercises the finance module from end to end: before each test, a fresh Fixture enables the
 * module, has Alice join and gives her 100000 more, and after the test it closes the Fixture.
 * Trades go through commands, menu clicks and chat prompts. Results are read back from
 * FinanceService (balances, holdings, orders, assets, companies), from the lines shown to players
 * and from screen text. Market steps, price fetches and some writes run off the main thread, so
 * tests poll with until or drive the async scheduler's timers by hand.
 */
package net.lorletix.economy.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.ShadowEconomy;
import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.event.AssetTradeEvent;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.shops.command.SpecialShopCommand;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PriceServer;
import standin.Screens;

/** The exchange jobs (FIN-*), behind the licence gate: the module is created as Modules.enable would. */
class FinanceTest {

    @TempDir
    Path folder;
    Fixture f;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        f = Fixture.start(folder);
        f.enable("finance");
        alice = f.join("Alice");
        f.console("eco give Alice 100000");
    }

    @AfterEach
    void stop() {
        f.close();
    }

    private FinanceService finance() { return f.core.finance(); }

    private static String id(Player p) { return p.getUniqueId().toString(); }

    /**
     * Balance in the default currency, looked up by the player's UUID string, which is also how
     * holdings and orders are keyed.
     */
    private BigDecimal balance(Player p) { return f.core.economy().balance(id(p), f.core.currencies().defaultId()); }

    private BigDecimal units(Player p, String asset) { return finance().holding(id(p), asset).units(); }

    /**
     * compareTo ignores scale, so "100" matches 100.00; equals would not.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Runs an admin's market step (async) and waits for its confirmation. */
    private void adminTick(Player admin) throws InterruptedException {
        // Only lines shown after this point are searched, so a confirmation left from an earlier
        // step cannot end the wait too early.
        int before = admin.shown().size();
        f.run(admin, "crypto admin tick");
        f.until(() -> admin.shown().subList(before, admin.shown().size()).contains("Market moved one step."));
    }

    @Test
    void exchangeMenuFiltersAndOpensTheViews() throws Exception {
        f.run(alice, "crypto");
        assertTrue(Screens.screen(alice).startsWith("[Finance]"));
        assertTrue(Screens.describe(alice.getOpenInventory().getItem(51)).contains("Trading fee: 0.5%"));
        // Each click on slot 50 cycles the type filter: first crypto only, then stocks only.
        f.click(alice, 50, ClickType.LEFT);
        String crypto = Screens.screen(alice);
        assertTrue(crypto.contains("Show: Crypto") && crypto.contains("ShadowCoin") && !crypto.contains("Mining Corp"), crypto);
        f.click(alice, 50, ClickType.LEFT);
        String stock = Screens.screen(alice);
        assertTrue(stock.contains("Mining Corp") && !stock.contains("ShadowCoin"), stock);
        f.click(alice, 47, ClickType.LEFT);
        assertTrue(Screens.screen(alice).startsWith("[Portfolio]"));
        f.click(alice, 49, ClickType.LEFT);
        f.click(alice, 10, ClickType.LEFT);
        assertTrue(Screens.screen(alice).startsWith("[Mining Corp (MINE)]"), Screens.screen(alice));
        // Slot 40 leaves the asset view, and slot 48 then opens the companies list.
        f.click(alice, 40, ClickType.LEFT);
        f.click(alice, 48, ClickType.LEFT);
        assertTrue(Screens.screen(alice).startsWith("[Companies]"));
    }

    @Test
    void assetScreenBuysSellsAndPlacesLimitOrders() throws Exception {
        f.run(alice, "crypto gld");
        // Alice starts with 100100, so ending at 100000 means this button buys 100 $ worth.
        f.click(alice, 28, ClickType.LEFT);
        assertAmount("100000", balance(alice));
        assertTrue(units(alice, "gld").signum() > 0);
        assertTrue(alice.shown().getLast().startsWith("Bought "), alice.shown().getLast());
        f.click(alice, 33, ClickType.LEFT);
        assertEquals(0, units(alice, "gld").signum());
        assertTrue(alice.shown().getLast().startsWith("Sold "));

        // Slot 31 asks for an amount in chat; the reply of 300 buys more than 5.9 units.
        f.click(alice, 31, ClickType.LEFT);
        f.chat(alice, "300");
        assertTrue(units(alice, "gld").compareTo(new BigDecimal("5.9")) > 0);

        f.run(alice, "crypto gld");
        f.click(alice, 34, ClickType.LEFT);
        // The first chat reply is taken as the limit price (40) and the second as the units.
        f.chat(alice, "40");
        f.chat(alice, "2");
        List<FinanceService.Order> orders = finance().ordersOf(id(alice), "OPEN");
        assertEquals(1, orders.size());
        assertTrue(orders.get(0).buy(), "a limit below the price buys");
        assertAmount("40", orders.get(0).limitPrice());

        // With trade permission removed, the click must leave the balance unchanged and report the
        // missing permission.
        alice.setPermission("shadoweconomy.finance.trade", false);
        BigDecimal before = balance(alice);
        f.click(alice, 28, ClickType.LEFT);
        assertEquals(before, balance(alice));
        assertTrue(alice.shown().getLast().contains("shadoweconomy.finance.trade"), alice.shown().getLast());
    }

    @Test
    void investAndDivestChargeTheFeeAndReportTheTrade() {
        List<AssetTradeEvent> trades = new ArrayList<>();
        f.server.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(AssetTradeEvent event) { trades.add(event); }
        }, f.server.plugin());

        // 1000 $ is spent in all: 5 $ of it is the 0.5% fee, and 100100 - 1000 leaves 99100.
        assertTrue(f.run(alice, "invest gld 1000").get(0).contains("Fee: 5 $. Price now "));
        assertAmount("99100", balance(alice));
        BigDecimal bought = units(alice, "gld");
        assertEquals(bought, trades.get(0).units());
        assertTrue(trades.get(0).buy());
        assertAmount("5", trades.get(0).fee());

        // "all" sells exactly the units bought, and the message repeats their plain-string count.
        assertTrue(f.run(alice, "divest gld all").get(0).startsWith("Sold " + bought.toPlainString() + " GLD"));
        assertEquals(0, units(alice, "gld").signum());
        AssetTradeEvent sold = trades.get(1);
        assertTrue(sold.sell() && sold.profit().signum() < 0, "the slippage of both fills is a realised loss");
        // The event's total is what reached the balance: the balance after the sale minus the
        // 99100 left after buying.
        assertAmount(balance(alice).subtract(new BigDecimal("99100")).toPlainString(), sold.total());
    }

    @Test
    void tradesAreRefusedWithTheirReason() {
        Player bob = f.join("Bob");
        assertEquals(List.of("Unknown asset: xyz"), f.run(alice, "invest xyz 10"));
        // The size checks come before the funds check: 0.5 is refused as too small and 90000 as
        // too large, although Alice could pay 90000.
        assertEquals(List.of("That amount is too small."), f.run(alice, "invest gld 0.5"));
        assertEquals(List.of("That trade is too large."), f.run(alice, "invest gld 90000"));
        // Bob has only his starting 100, so he cannot pay 1000.
        assertEquals(List.of("You cannot afford that."), f.run(bob, "invest gld 1000"));
        assertEquals(List.of("You do not hold that many units."), f.run(bob, "divest gld 1"));
        // Without the price argument the order command answers with its usage line, and none of
        // these refusals charged Bob.
        assertEquals(List.of("Usage: /order symbol buy|sell units price"), f.run(bob, "order gld buy 2"));
        assertAmount("100", balance(bob));

        alice.setOp(true);
        f.run(alice, "crypto admin suspend gld");
        assertEquals(List.of("Trading in this asset is suspended."), f.run(bob, "invest gld 10"));
        // The suspend command toggles: a second call resumes trading.
        assertEquals(List.of("Trading in GoldToken resumed."), f.run(alice, "crypto admin suspend gld"));
        assertTrue(f.run(bob, "invest gld 10").get(0).startsWith("Bought"));
    }

    @Test
    void limitOrdersFillOnTheMarketStepAndTheOwnerHearsOfItOnJoin() throws Exception {
        // A buy limit at 60 fills on the next step, so the price is then at or under 60.
        assertEquals(List.of("Buy order placed: 2 GoldToken at 60."), f.run(alice, "order gld buy 2 60"));
        // Alice holds no FARM units, so this sell cannot fill and is cancelled at the step.
        f.run(alice, "order farm sell 2 1");
        // A buy limit of 1 stays under the price and remains open.
        f.run(alice, "order mine buy 1 1");
        // Alice goes offline so the fill happens in her absence and is reported when she returns.
        f.server.quit(alice);
        f.server.server().getAsyncScheduler().runRepeating(300_000L); // the timers of every 5 min: the market step among them

        String owner = id(alice);
        assertEquals(1, finance().ordersOf(owner, "FILLED").size());
        assertEquals(1, finance().ordersOf(owner, "CANCELLED").size(), "a sell without the units is cancelled");
        assertEquals(1, finance().ordersOf(owner, "OPEN").size(), "a buy limit below the price waits");
        assertAmount("2", units(alice, "gld"));
        assertTrue(balance(alice).compareTo(new BigDecimal("100000")) < 0);

        Player back = f.join("Alice");
        // The notice on join prints the amounts with eight decimals.
        f.until(() -> back.shown().contains("Order filled: bought 2.00000000 GoldToken, limit 60.00000000."));
        // Once the owner is told, the filled order moves to DONE.
        f.until(() -> finance().ordersOf(owner, "DONE").size() == 1);
    }

    @Test
    void portfolioListsHoldingsAndItsOrdersScreenCancels() throws Exception {
        f.run(alice, "invest mine 1200");
        f.run(alice, "order mine sell 1 500");
        f.run(alice, "portfolio");
        String screen = Screens.screen(alice);
        assertTrue(screen.contains("10: IRON_PICKAXE x1 | Mining Corp (MINE) | Units: "), screen);
        // 1200 $ minus the 0.5% fee of 6 leaves 1194 $ invested.
        assertTrue(screen.contains("Invested: 1,194 $"), screen);
        // Slot 51 opens the open orders; clicking an order's tile at slot 10 cancels it.
        f.click(alice, 51, ClickType.LEFT);
        assertTrue(Screens.screen(alice).contains("10: ORANGE_DYE x1 | Sell Mining Corp"), Screens.screen(alice));
        f.click(alice, 10, ClickType.LEFT);
        assertEquals("Order cancelled.", alice.shown().getLast());
        assertEquals(1, finance().ordersOf(id(alice), "CANCELLED").size());
        // Slot 40 returns to the portfolio, where slot 10 opens the MINE asset screen.
        f.click(alice, 40, ClickType.LEFT);
        f.click(alice, 10, ClickType.LEFT);
        assertTrue(Screens.screen(alice).startsWith("[Mining Corp (MINE)]"));
    }

    @Test
    void companiesAreFoundedFundedAndPayDividendsToTheHolders() throws Exception {
        Player bob = f.join("Bob");
        f.console("eco give Bob 10000");
        assertEquals(List.of("That name is not allowed."), f.run(alice, "company create ab 1000 10000"));
        // Five shares is refused, while 1000 is accepted below.
        assertEquals(List.of("That number of shares is not allowed."), f.run(alice, "company create AcmeCo 5 10000"));
        assertEquals(List.of("You cannot afford that."), f.run(alice, "company create AcmeCo 1000 100"));
        assertEquals(List.of("Company AcmeCo founded with 1000 shares and 10,000 $."), f.run(alice, "company create AcmeCo 1000 10000"));
        // Acme-Co is refused as the same name as AcmeCo.
        assertEquals(List.of("A company with that name exists."), f.run(alice, "company create Acme-Co 1000 10000"));
        // Founding took 100100 - 40100 = 60000 from Alice, and she keeps 500 of the 1000 shares.
        assertAmount("40100", balance(alice));
        assertAmount("500", units(alice, "acmeco"));

        f.run(bob, "invest acmeco 2000");
        BigDecimal bobShares = units(bob, "acmeco");
        assertEquals(List.of("Deposited 500 $ into AcmeCo."), f.run(alice, "company deposit acmeco 500"));
        assertEquals(List.of("That company is not yours."), f.run(bob, "company dividend acmeco 10"));
        // A 10% dividend is accepted and 30% is refused.
        assertEquals(List.of("That is more than allowed."), f.run(alice, "company dividend acmeco 30"));
        BigDecimal bobBefore = balance(bob);
        f.run(alice, "company dividend acmeco 10");
        // Treasury 10000 plus the 500 deposit is 10500, and 10% of it is 1050; holders split the
        // pot by shares held, with Alice's 500 counted, and Bob's part is rounded down to cents.
        BigDecimal pot = new BigDecimal("1050");
        BigDecimal bobPart = pot.multiply(bobShares).divide(bobShares.add(new BigDecimal(500)), 2, java.math.RoundingMode.DOWN);
        assertAmount(bobPart.toPlainString(), balance(bob).subtract(bobBefore));
        assertTrue(bob.shown().getLast().startsWith("Dividend from AcmeCo: "));
        // 10500 - 1050 = 9450 remains in the treasury.
        assertAmount("9450", finance().company("acmeco").treasury());
        // A second dividend right after the first is refused by a waiting period.
        assertEquals(List.of("Too soon, try again later."), f.run(alice, "company dividend acmeco 5"));
        // Book value is treasury over shares: 9450 / 1000 = 9.45.
        assertEquals(List.of("AcmeCo by Alice: price " + finance().currency().format(finance().asset("acmeco").price(), java.util.Locale.US)
                + ", shares 1000 (500 free), treasury 9,450 $, book value 9.45 $"), f.run(bob, "company info acmeco"));

        f.run(alice, "company");
        // For the owner, shift-left asks for a deposit (50 brings the treasury to 9500), and
        // right-click asks for a dividend, which the waiting period refuses.
        f.click(alice, 10, ClickType.SHIFT_LEFT);
        f.chat(alice, "50");
        assertAmount("9500", finance().company("acmeco").treasury());
        f.click(alice, 10, ClickType.RIGHT);
        f.chat(alice, "10");
        assertEquals("Too soon, try again later.", alice.shown().getLast());
        f.run(bob, "company");
        // The same right-click opens the share's chart for someone who is not the owner.
        f.click(bob, 10, ClickType.RIGHT);
        assertTrue(Screens.screen(bob).startsWith("[AcmeCo (ACMECO)]"), "others open the share's chart");
    }

    @Test
    void adminSetsPricesStartsEventsAndStepsTheMarket() throws Exception {
        assertEquals(List.of("You lack the permission shadoweconomy.finance.admin."), f.run(alice, "crypto admin set gld 10"));
        alice.setOp(true);
        assertEquals(List.of("Price of GoldToken set to 10 $."), f.run(alice, "crypto admin set gld 10"));
        assertAmount("10", finance().asset("gld").price());
        // A price of 0 is rejected as not a valid number, as is an unknown event kind.
        assertEquals(List.of("Not a valid number: 0"), f.run(alice, "crypto admin set gld 0"));
        assertEquals(List.of("Not a valid number: BOOM"), f.run(alice, "crypto admin event gld BOOM"));
        assertEquals(List.of("Event Crash started on GoldToken."), f.run(alice, "crypto admin event gld crash"));
        assertTrue(finance().asset("gld").inEvent());

        // Raising the event chance to 1 makes every step roll an event on each asset that has none
        // running.
        f.edit("finance.yml", "event-chance: 0.04", "event-chance: 1");
        f.console("eco reload");
        int history = finance().asset("shc").history().size();
        adminTick(alice);
        assertTrue(alice.shown().contains("Market moved one step."));
        // The announcement is broadcast on the next global tick.
        f.until(() -> alice.shown().stream().anyMatch(line -> line.startsWith("[Market]") && line.contains("ShadowCoin (SHC)")));
        assertEquals(history + 1, finance().asset("shc").history().size());
        // GLD still carries the crash started by hand.
        assertEquals("CRASH", finance().asset("gld").eventKind(), "a running event is not rolled again");
        // One step adds one history row per asset, four in all.
        f.core.database().query("SELECT COUNT(*) FROM " + f.core.database().tAssetHistory, rows -> {
            assertEquals(4, rows.getInt(1), "one candle per asset");
            return null;
        });
    }

    /** FIN-REALPRICE against the price-service stand-in: the whole list is rejected for one unknown symbol. */
    @Test
    void realPricesFollowTheServiceAndSkipUnknownSymbols() throws Exception {
        try (PriceServer prices = PriceServer.start(0)) {
            prices.price("BTCUSDT", "65000.5");
            prices.price("ETHUSDT", "3000");
            f.edit("finance.yml", "    enabled: false\n    hosts: []", "    enabled: true\n    hosts: [\"" + prices.host() + "\"]");
            // With a multiplier of 0.01, 65000.5 becomes a price of 650.005.
            f.edit("finance.yml", "    symbol: SHC\n", "    symbol: SHC\n    real-symbol: btcusdt\n    price-multiplier: 0.01\n");
            f.edit("finance.yml", "    symbol: GLD\n", "    symbol: GLD\n    real-symbol: NOPEUSDT\n");
            f.edit("finance.yml", "    symbol: MINE\n", "    symbol: MINE\n    real-symbol: ETHUSDT\n");
            f.console("eco reload");
            Asset shc = finance().asset("shc");
            Asset mine = finance().asset("mine");
            f.until(() -> shc.realAt() > 0 && mine.realAt() > 0);
            // The service gets one request for the whole list and, after it is rejected, one
            // request per symbol.
            assertEquals(List.of("symbols=[\"BTCUSDT\",\"NOPEUSDT\",\"ETHUSDT\"]", "symbol=BTCUSDT", "symbol=NOPEUSDT", "symbol=ETHUSDT"),
                    prices.requests());
            assertAmount("650.005", shc.price());
            assertAmount("3000", mine.price());
            // NOPEUSDT is unknown to the service, so GLD keeps its simulated price.
            assertNull(finance().asset("gld").realSymbol(), "an unknown symbol stays simulated");

            alice.setOp(true);
            // Prices that follow the service refuse manual setting.
            assertEquals(List.of("ShadowCoin follows a real price and cannot be set by hand."), f.run(alice, "crypto admin set shc 5"));
            f.run(alice, "crypto shc");
            assertTrue(Screens.describe(alice.getOpenInventory().getItem(13)).contains("Real price: BTCUSDT ("), Screens.screen(alice));

            prices.price("BTCUSDT", "70000");
            f.console("eco reload");
            // A reload fetches again; the fifth request is the new list, and 70000 × 0.01 gives
            // 700.
            f.until(() -> prices.requests().size() == 5);
            assertEquals("symbols=[\"BTCUSDT\",\"ETHUSDT\"]", prices.requests().get(4), "the unknown symbol is left out");
            f.until(() -> shc.price().compareTo(new BigDecimal("700")) == 0);
        }
    }

    /** FIN-FOLLOWER and FIN-NOTIFY with sync: a server that follows the primary reads its prices, and holdings on join. */
    @Test
    void aFollowerReadsThePricesAndHoldingsThePrimaryWrites() throws Exception {
        FinanceService primary = finance();
        // The bus is installed before the follower is built, so the follower is made with sync
        // already in place.
        f.core.sync(new SyncBus(f.core, true, false, "beta", 500, 60_000));
        FinanceService follower = new FinanceService(f.core);
        follower.load();
        follower.startTasks();
        alice.setOp(true);
        f.run(alice, "crypto admin set gld 77");
        f.run(alice, "invest gld 1000");
        // Exactly one repeating timer falls due within this span; it copies the primary's price to
        // the follower.
        assertEquals(1, f.server.server().getAsyncScheduler().runRepeating(15_000L));
        assertAmount(primary.asset("gld").price().toPlainString(), follower.asset("gld").price());
        // Holdings are not copied on that timer, so the follower still shows none for Alice.
        assertEquals(0, follower.holding(id(alice), "gld").units().signum());

        // The primary's holding is written off the main thread; the follower reads it on the next join.
        f.server.server().getAsyncScheduler().settle();
        // The follower becomes the core's finance service, so the join below loads Alice's holding
        // through it.
        f.core.finance(follower);
        f.server.quit(alice);
        Player back = f.join("Alice");
        f.until(() -> units(back, "gld").compareTo(primary.holding(id(back), "gld").units()) == 0);
    }

    /** FIN-CREDIT/SPEND: a special shop paid in units of an asset, loaded once finance runs (as Modules.enable orders them). */
    @Test
    void aSpecialShopPaidInAnAssetSpendsUnits() throws Exception {
        // A shop whose items cost units of GLD; the reload loads it, and its command is then
        // registered with the server by hand.
        Files.writeString(f.server.plugin().getDataFolder().toPath().resolve("shops/gold.yml"), "shop: {id: gold, command: goldshop, "
                + "pay-with: {asset: gld}}\nitems: {a: {slot: 0, icon: STONE, price: 2, give: {items: [{material: STONE}]}}}\n");
        f.console("eco reload");
        SpecialShopCommand shop = new SpecialShopCommand(f.core, f.core.specialShops().shop("gold"));
        f.server.server().getCommands().register(shop.name(), shop.descriptionText(), shop.aliases(), shop);
        f.run(alice, "invest gld 1000");
        BigDecimal before = units(alice, "gld");
        f.run(alice, "goldshop");
        f.click(alice, 0, ClickType.LEFT);
        assertEquals("You bought Stone for 2 GLD.", alice.shown().getLast());
        // The item's price of 2 is taken as 2 GLD units, not money.
        assertAmount(before.subtract(new BigDecimal(2)).toPlainString(), units(alice, "gld"));
        assertEquals(Material.STONE, alice.getInventory().getItem(0).getType());
    }

    @Test
    void apiAndPlaceholdersShowPricesHoldingsAndWorth() {
        f.run(alice, "invest farm 450");
        ShadowEconomyAPI api = ShadowEconomy.get();
        Asset farm = finance().asset("farm");
        assertEquals(farm.price().doubleValue(), api.assetPrice("farm"));
        // An unknown asset is priced 0 rather than raising an error.
        assertEquals(0, api.assetPrice("nothing"));
        assertEquals(Map.of("farm", units(alice, "farm").doubleValue()), api.holdings(alice.getUniqueId()));
        BigDecimal value = units(alice, "farm").multiply(farm.price());
        // Net worth is balance plus units × price, compared as doubles within 0.01.
        assertEquals(balance(alice).add(value).doubleValue(), api.netWorth(alice.getUniqueId()), 0.01);

        String text = f.server.server().setPlaceholders(alice,
                "%shadoweconomy_asset_farm% %shadoweconomy_asset_change_farm% %shadoweconomy_asset_nope%");
        // The change is prefixed "&a+" and printed with two decimals in the root locale, and an
        // unknown asset gives "-"; the "+" relies on the change being positive after the buy.
        assertEquals(farm.price().toPlainString() + " &a+" + String.format(java.util.Locale.ROOT, "%.2f", farm.changePercent()) + "% -", text);
        // The portfolio value placeholder is fully replaced, so no "%" is left.
        assertFalse(f.server.server().setPlaceholders(alice, "%shadoweconomy_portfolio_value%").contains("%"));
    }
}
