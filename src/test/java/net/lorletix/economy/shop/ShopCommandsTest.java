/*
 * Runs the shop commands, the price timer, cross-server price sync and the public API against a
 * small shop.yml that the tests write. Each test builds its own Fixture through start, which
 * rewrites shop.yml and reloads only when the file differs. It then joins a player whose starting
 * balance of 100 $ underlies the balances checked. Fixed entries keep their prices, while dynamic
 * ones move with trades, and daily limits, bonuses and permissions shape what a trade may do. The
 * restart test opens two Fixtures on the same folder in turn to show that prices, chart history
 * and limits are saved.
 */
package net.lorletix.economy.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.ShadowEconomy;
import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.event.ShopTradeEvent;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.util.Items;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

/** SHOP-BUY, SHOP-SELL, SHOP-WORTH, SHOP-PRICETICK, SHOP-PRICESYNC, SHOP-PRELOAD and SHOP-API on a small shop.yml. */
class ShopCommandsTest {

    /**
     * Entries without dynamic: false move with trades, as stone does below. Gravel also sits on
     * the blacklist, and a missing buy or sell price makes an entry sell-only or buy-only. The vip
     * category and the gold entry each carry their own permission.
     */
    static final String SHOP = """
            settings:
              blacklist: [GRAVEL]
            categories:
              misc:
                items:
                  - {id: dirt, material: DIRT, buy: 1, sell: 0.5, dynamic: false, limit-buy-per-day: 10}
                  - {id: gem, material: DIAMOND, buy: 100, sell: 40, dynamic: false, limit-sell-per-day: 5}
                  - {id: pick, material: IRON_PICKAXE, buy: 50, dynamic: false}
                  - {id: stick, material: STICK, sell: 2, dynamic: false}
                  - {id: gravel, material: GRAVEL, buy: 1, sell: 0.1}
                  - {id: stone, material: STONE, buy: 2, sell: 1}
              vip:
                permission: shop.vip
                items:
                  - {id: gold, material: GOLD_INGOT, buy: 10, permission: shop.gold}
            """;

    @TempDir
    Path folder;

    /** The shop as an admin sets it up: shop.yml edited after the first start, then /eco reload. */
    Fixture start() throws Exception {
        Fixture f = Fixture.start(folder);
        Path yml = f.server.plugin().getDataFolder().toPath().resolve("shop.yml");
        // Comparing first skips a reload when shop.yml already holds this text.
        if (!Files.readString(yml).equals(SHOP)) {
            Files.writeString(yml, SHOP);
            // The reload makes the running plugin read the rewritten file.
            f.console("eco reload");
        }
        return f;
    }

    /**
     * Counts matching items across the whole inventory, not just the hand.
     */
    static int count(Player p, Material m) { return Items.count(p.getInventory(), new ItemStack(m)); }

    /**
     * Reads the balance in the coins currency, the one the shop trades in.
     */
    static BigDecimal balance(Fixture f, Player p) { return f.core.economy().balance(p.getUniqueId().toString(), "coins"); }

    @Test
    void buyTakesAllOrNothingWithinLimitsSpaceAndPermissions() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            // Dirt costs 1 each, so 4 cost 4 and the balance drops from 100 to 96.
            assertEquals(List.of("Bought 4x Dirt for 4 $. Balance: 96 $"), f.run(a, "buy dirt 4"));
            assertEquals(4, count(a, Material.DIRT));
            // A purchase that would pass the daily limit of 10 is refused whole: after 4 bought, 6
            // remain, so 7 buys nothing while exactly 6 succeeds.
            assertEquals(List.of("Limit reached for Dirt. 6 left."), f.run(a, "buy dirt 7"));
            assertEquals(4, count(a, Material.DIRT));
            assertEquals(List.of("Bought 6x Dirt for 6 $. Balance: 90 $"), f.run(a, "buy dirt 6"));
            // Without an amount the command buys one, which the exhausted limit refuses.
            assertEquals(List.of("Limit reached for Dirt. 0 left."), f.run(a, "buy dirt"));
            // The diamond is found through the gem entry's material; at 100 against a balance of
            // 90 the reply names the missing 10.
            assertEquals(List.of("Not enough money. Missing: 10 $"), f.run(a, "buy diamond"));
            assertEquals(List.of("Stick cannot be bought."), f.run(a, "buy stick"));
            // Gravel has a buy price but is blacklisted.
            assertEquals(List.of("Gravel cannot be bought."), f.run(a, "buy gravel"));
            assertEquals(List.of("Unknown item: unobtainium"), f.run(a, "buy unobtainium"));
            assertEquals(List.of("Usage: /buy item [amount]"), f.run(a, "buy"));
            a.setPermission("shop.vip", true);
            // The vip permission opens the category, but the gold entry still needs its own
            // permission.
            assertEquals(List.of("You lack the permission shop.gold."), f.run(a, "buy gold"));

            // Filling all 36 storage slots leaves no room for the pickaxe, and the refused
            // purchase charges nothing.
            for (int i = 0; i < 36; i++) a.getInventory().setItem(i, new ItemStack(Material.COBBLESTONE, 64));
            assertEquals(List.of("Your inventory is full."), f.run(a, "buy pick"));
            assertEquals(0, new BigDecimal("90").compareTo(balance(f, a)));

            a.getInventory().clear();
            // A ShopTradeEvent listener can cancel a trade or rewrite its price; here trades of
            // more than one item are cancelled and single ones cost 1.
            Listener listener = new Listener() {
                @EventHandler
                public void on(ShopTradeEvent event) {
                    if (event.amount() > 1) event.setCancelled(true); else event.price(BigDecimal.ONE);
                }
            };
            f.server.server().getPluginManager().registerEvents(listener, f.server.plugin());
            assertEquals(List.of("Cancelled."), f.run(a, "buy pick 2"));
            // The pickaxe normally costs 50, so a charge of 1 shows the listener's price was used.
            assertEquals(List.of("Bought 1x Iron Pickaxe for 1 $. Balance: 89 $"), f.run(a, "buy pick"));
        }
    }

    @Test
    void sellTakesHandMaterialOrWhatTheLimitAllows() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            // With an empty hand and no argument, there is nothing to sell.
            assertEquals(List.of("Hold an item in your hand."), f.run(a, "sell"));
            a.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 20));
            a.getInventory().setItem(9, new ItemStack(Material.DIRT, 10));
            // sell hand 2 sells two of the held dirt at 0.5 each.
            assertEquals(List.of("Sold 2x Dirt for 1 $. Balance: 101 $"), f.run(a, "sell hand 2"));
            // Plain sell takes only the rest of the held stack, 18 items, and leaves the 10 in
            // slot 9.
            assertEquals(List.of("Sold 18x Dirt for 9 $. Balance: 110 $"), f.run(a, "sell"));
            assertEquals(10, count(a, Material.DIRT));
            // Naming the item sells every matching stack in the inventory.
            assertEquals(List.of("Sold 10x Dirt for 5 $. Balance: 115 $"), f.run(a, "sell dirt"));
            assertEquals(List.of("You do not have enough Stone."), f.run(a, "sell stone 5"));
            assertEquals(List.of("Unknown item: xyz"), f.run(a, "sell xyz"));
            a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            // The pickaxe has no sell price.
            assertEquals(List.of("Iron Pickaxe cannot be sold."), f.run(a, "sell"));

            a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 8));
            a.setGameMode(GameMode.CREATIVE);
            assertEquals(List.of("Not allowed in creative mode."), f.run(a, "sell"));
            a.setGameMode(GameMode.SURVIVAL);
            // A shadoweconomy.bonus.N permission adds N percent to the sell price.
            a.setPermission("shadoweconomy.bonus.50", true);
            // 5 a day; +50 % bonus: 40 -> 60 each
            assertEquals(List.of("Sold 5x Diamond for 300 $. Balance: 415 $"), f.run(a, "sell"));
            // 5 of the 8 diamonds were sold, so 3 remain once the limit refuses more.
            assertEquals(List.of("Limit reached for Diamond. 0 left."), f.run(a, "sell diamond"));
            assertEquals(3, count(a, Material.DIAMOND));
            // Bypass lifts the daily limit; with both bonus permissions granted, the 200 percent
            // one is applied before the cap.
            a.setPermission("shadoweconomy.bypass.limits", true);
            a.setPermission("shadoweconomy.bonus.200", true);
            // +200 % would pay 120, capped at the buy-back price less the 20 % margin: 80
            assertEquals(List.of("Sold 1x Diamond for 80 $. Balance: 495 $"), f.run(a, "sell diamond 1"));
        }
    }

    @Test
    void worthPricesTheHandOrANamedItem() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            assertEquals(List.of("Hold an item in your hand."), f.run(a, "worth"));
            a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            // Each price is shown per item and for the held amount, 3 × 100 = 300 and 3 × 40 =
            // 120; a missing sell price prints a dash.
            assertEquals(List.of("3x Diamond: buy 100 $ (300 $), sell 40 $ (120 $)"), f.run(a, "worth hand"));
            assertEquals(List.of("1x Iron Pickaxe: buy 50 $ (50 $), sell - (-)"), f.run(a, "worth iron_pickaxe"));
            // Obsidian and hopper are real materials without an entry and are reported by item
            // name, while an unknown word is echoed as typed.
            assertEquals(List.of("Unknown item: Obsidian"), f.run(a, "worth obsidian"));
            assertEquals(List.of("Unknown item: xyz"), f.run(a, "worth xyz"));
            assertEquals(List.of("Unknown item: Hopper"), f.run(a, "worth hopper"));
        }
    }

    @Test
    void tradesMovePricesTheTimerChartsAndSavesThemAndLimitsSurviveARestart() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            // 1000 coins cover both purchases.
            f.core.economy().set(a.getUniqueId().toString(), "coins", new BigDecimal("1000"), "test");
            // Buying 64 stone raises its buy price from 2 to 2.04 and its sell price from 1 to
            // 1.02. The fixed-price dirt uses up its daily limit of 10 for the restart check.
            f.run(a, "buy stone 64");
            f.run(a, "buy dirt 10");
            BigDecimal raised = f.core.shop().buyPriceOfEntry("stone");
            assertTrue(raised.compareTo(new BigDecimal("2.04")) == 0, raised.toString());
            assertTrue(f.core.shop().sellPriceOfEntry("stone").compareTo(new BigDecimal("1.02")) == 0);

            // The price tick (every max(60 s, history-interval 15 m)): a chart point per dynamic entry.
            assertEquals(1, f.server.server().getAsyncScheduler().runRepeating(900_000));
            f.server.server().getAsyncScheduler().runRepeating(900_000);
            assertEquals(2, f.core.shop().prices().history("stone").size());
            assertTrue(f.core.shop().prices().history("dirt").isEmpty(), "a fixed price is not charted");
            f.run(a, "shop misc");
            // The stone tile on the category screen shows a trend once it has history.
            String tile = Screens.screen(a).lines().filter(l -> l.startsWith("15: STONE")).findFirst().orElseThrow();
            assertTrue(tile.contains("Trend"), tile);

            f.core.shop().prices().recover(1.0); // 10 % of the way back per hour
            // One hour moves the price a tenth of the 0.04 back toward 2: 2.04 − 0.004 = 2.036.
            assertEquals(0, new BigDecimal("2.036").compareTo(f.core.shop().buyPriceOfEntry("stone")));
            f.core.shop().prices().recover(24.0);
            // 24 hours bring it back to exactly 2.
            assertEquals(0, new BigDecimal("2").compareTo(f.core.shop().buyPriceOfEntry("stone")));
            // This last purchase raises the price to 2.04 again, the value the second Fixture must
            // load from disk.
            f.run(a, "buy stone 64");
        }
        // A second Fixture on the same folder acts as a restart.
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            assertEquals(0, new BigDecimal("2.04").compareTo(f.core.shop().buyPriceOfEntry("stone")));
            assertEquals(2, f.core.shop().prices().history("stone").size());
            // The dirt limit used up before the restart still holds.
            assertEquals(List.of("Limit reached for Dirt. 0 left."), f.run(a, "buy dirt"));
        }
    }

    /** SHOP-PRICESYNC behind the network gate: a move from another server moves the price here; a trade here goes out. */
    @Test
    void priceMovesTravelBetweenServersOnTheSyncBus() throws Exception {
        try (Fixture f = start()) {
            // This server joins the bus as alpha, and a second bus named beta on the same core
            // acts as the other server.
            SyncBus here = f.network("alpha", true);
            SyncBus there = new SyncBus(f.core, true, false, "beta", 500, 60_000);
            List<String> got = new CopyOnWriteArrayList<>();
            // Messages that reach beta on the shop channel are recorded; they arrive
            // asynchronously, so the test waits by polling.
            there.on("shop", got::add);
            there.start();
            try {
                // A trade message is B, the entry id and the amount, joined by pipes; 64 stone
                // bought elsewhere raises the local price to 2.04, just as a local purchase would.
                there.publish("shop", SyncBus.join("B", "stone", 64));
                f.until(() -> f.core.shop().buyPriceOfEntry("stone").compareTo(new BigDecimal("2.04")) == 0);
                f.run(f.join("Alice"), "buy stone 5");
                f.until(() -> got.contains("B|stone|5"));
                // Only the local purchase reaches beta; beta's own message does not come back to
                // it.
                assertEquals(List.of("B|stone|5"), got);
            } finally {
                // Shutting beta down in finally stops it even when an assertion fails.
                there.shutdown();
            }
        }
    }

    @Test
    void apiPricesAndPaysForAStackWithoutTakingIt() throws Exception {
        try (Fixture f = start()) {
            Player a = f.join("Alice");
            ShadowEconomyAPI api = ShadowEconomy.get();
            ItemStack gems = new ItemStack(Material.DIAMOND, 3);
            // The price is per item and the value covers the stack, 3 × 40 = 120; an item without
            // an entry prices at 0.
            assertEquals(40.0, api.sellPrice(gems));
            assertEquals(120.0, api.sellValue(gems));
            assertEquals(100.0, api.buyPrice(gems));
            assertEquals(0.0, api.sellPrice(new ItemStack(Material.OBSIDIAN)));
            // sellFor pays the value but leaves the stack at 3, taking the balance from 100 to
            // 220.
            assertEquals(120.0, api.sellFor(a.getUniqueId(), gems, "plugin"));
            assertEquals(3, gems.getAmount());
            assertEquals(0, new BigDecimal("220").compareTo(balance(f, a)));
            // A buy-only item pays nothing.
            assertEquals(0.0, api.sellFor(a.getUniqueId(), new ItemStack(Material.IRON_PICKAXE), "plugin"));
        }
    }
}
