/*
 * Follows a player's money through joining, quitting, scheduled timers, a full restart and
 * balance-change events. Each test starts a Fixture on a temporary folder; the restart test opens
 * a second Fixture on the same folder to read what the first one flushed. Scheduled work is forced
 * with runTimersNow rather than waiting, and database rows are read directly to tell flushed
 * values apart from in-memory ones. Config edits take effect only after "eco reload".
 */
package net.lorletix.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.event.BalanceChangeEvent;
import net.lorletix.economy.core.storage.Database;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @TempDir
    Path folder;

    private static String coins(Fixture f, Player p) {
        return f.core.economy().balance(p.getUniqueId().toString(), "coins").stripTrailingZeros().toPlainString();
    }

    /** The stored balance of an owner, as the flush wrote it. */
    private static List<String> stored(Fixture f, UUID owner) {
        // Queries the balances table directly, so the result shows what a flush wrote, not the
        // in-memory balance.
        Database db = f.core.database();
        return db.query("SELECT amount FROM " + db.tBalances + " WHERE owner = ? AND currency = ?",
                rs -> rs.getBigDecimal(1).stripTrailingZeros().toPlainString(), owner.toString(), "coins");
    }

    @Test
    void joinPaysTheStartingBalanceOnceAndStoresThePlayer() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            assertEquals("100", coins(f, alice));
            Database db = f.core.database();
            // The player row is written asynchronously, so the test polls until the query returns
            // a row.
            f.until(() -> !db.query("SELECT name FROM " + db.tPlayers + " WHERE uuid = ?", rs -> rs.getString(1),
                    alice.getUniqueId().toString()).isEmpty());
            f.server.quit(alice);
            // Rejoining keeps 100 rather than paying the starting balance a second time.
            assertEquals("100", coins(f, f.join("Alice")));
        }
    }

    @Test
    void quitSettlesCustodyAndDropsAPendingChatPrompt() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            AtomicBoolean settled = new AtomicBoolean();
            AtomicReference<String> answer = new AtomicReference<>();
            // The custody callback must run when the player quits; the flag records that it did.
            f.core.custody(alice.getUniqueId(), () -> settled.set(true));
            f.core.input().request(alice, "Name?", answer::set, null);
            f.server.quit(alice);
            assertTrue(settled.get());
            f.chat(f.join("Alice"), "late answer");
            // The prompt was dropped on quit, so chat after rejoining never reaches the callback.
            assertNull(answer.get());
        }
    }

    @Test
    void timersPayInterestFlushTheWalletsAndRefreshBaltop() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            Player bob = f.join("Bob");
            Player carl = f.join("Carl");
            f.console("eco give Bob 400");
            f.server.quit(carl);
            // Runs every repeating async timer of the plugin at once, including the wallet flush
            // and baltop refresh.
            f.server.server().getAsyncScheduler().runTimersNow(f.server.plugin());
            assertEquals(List.of("500"), stored(f, bob.getUniqueId()));
            assertEquals(1, f.core.baltop().rank("coins", bob.getUniqueId().toString()));
            // 700 is Alice 100 + Bob 500 + Carl 100, so Carl counts in the total although he is
            // offline.
            assertEquals("700", f.core.baltop().total("coins").stripTrailingZeros().toPlainString());

            f.edit("config.yml", "interest:\n    enabled: false\n    interval: 1h\n    percent: 0.5",
                    "interest:\n    enabled: true\n    interval: 1h\n    percent: 10");
            f.edit("config.yml", "max-balance: 100000\n    only-online", "max-balance: 150\n    only-online");
            f.console("eco reload");
            f.server.server().getAsyncScheduler().runTimersNow(f.server.plugin());
            f.server.tick(2);
            // 10% interest on Alice's 100 gives 110.
            assertEquals("110", coins(f, alice));
            assertTrue(alice.shown().contains("You earned 10 $ interest. Balance: 110 $"), alice.shown().toString());
            // Bob gains only 15, which matches 10% of the 150 max-balance rather than 10% of his
            // 500.
            assertEquals("515", coins(f, bob));
            // Carl is offline, so he earns no interest and stays at 100.
            assertEquals("100", f.core.accounts().findByName("Carl").balance("coins").stripTrailingZeros().toPlainString());
        }
    }

    @Test
    void balancesAndLedgerSurviveARestart() throws Exception {
        UUID bob;
        AtomicBoolean settled = new AtomicBoolean();
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            bob = f.join("Bob").getUniqueId();
            // Paying 30 takes Bob to 130, and adds the second of his two ledger entries after the
            // starting deposit.
            f.run(alice, "pay Bob 30");
            f.console("eco set Alice 12.5");
            f.core.custody(alice.getUniqueId(), () -> settled.set(true));
            f.edit("config.yml", "auto-server: false", "auto-server: true");
        }
        // Closing the first Fixture must run the custody callback before the plugin stops.
        assertTrue(settled.get(), "the stop settles custody");
        // Reopened with storage.h2.auto-server on, so a second process may open the file too.
        try (Fixture f = Fixture.start(folder)) {
            // 12.5 comes back from storage shown with two decimals.
            assertEquals(List.of("Balances of Alice:", " • Coin: 12.50 $ "), f.console("balance Alice"));
            assertEquals(List.of("Bob has 130 $ Coin."), f.console("balance Bob coins"));
            assertEquals(2, f.core.transactions().count(bob.toString()));
            // A player first seen after the restart still receives the starting 100.
            assertEquals("100", coins(f, f.join("Carl")));
        }
    }

    @Test
    void balanceChangesFireTheEventMarkedAsyncOffTheMainThreadUnlessTurnedOff() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            // A thread-safe list because the listener is also called from the async deposit below.
            List<BalanceChangeEvent> seen = new CopyOnWriteArrayList<>();
            f.server.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(BalanceChangeEvent event) { seen.add(event); }
            }, f.server.plugin());
            Player alice = f.join("Alice");
            f.console("eco take Alice 40");
            // The join's starting deposit is the first event, so the take is the second.
            assertEquals(2, seen.size());
            BalanceChangeEvent take = seen.get(1);
            assertEquals(List.of(alice.getUniqueId().toString(), "coins", "100", "60", "ADMIN_TAKE", "admin:CONSOLE"),
                    List.of(take.owner(), take.currency(), take.before().stripTrailingZeros().toPlainString(),
                            take.after().stripTrailingZeros().toPlainString(), take.type(), take.reason()));
            // A command run from the console fires the event on the calling thread, marked not
            // asynchronous.
            assertFalse(take.isAsynchronous());
            CompletableFuture.runAsync(() -> f.core.economy().deposit(alice.getUniqueId().toString(), "coins",
                    java.math.BigDecimal.ONE, TxType.DEPOSIT, "test")).join();
            // The deposit runs on a pool thread, so that event is marked asynchronous.
            assertTrue(seen.get(2).isAsynchronous());

            f.edit("config.yml", "fire-events: true", "fire-events: false");
            f.console("eco reload");
            f.console("eco give Alice 5");
            // With fire-events off, the give adds no event and the count stays at 3.
            assertEquals(3, seen.size());
        }
    }
}
