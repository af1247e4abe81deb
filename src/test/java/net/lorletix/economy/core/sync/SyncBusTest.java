/*
 * Tests SyncBus, which links servers that share one database. Buses publish rows tagged with an
 * origin and a channel into a sync table and poll that table, handing payloads to the listeners
 * registered with on before start. Asked to turn on without the licence's network flag, the bus
 * stays local and queues nothing. Behind the gate, two buses in one process trade balance and
 * message rows, and a row that another writer commits late is still delivered. Only a bus built as
 * primary runs the shared timers, such as interest.
 */
package net.lorletix.economy.core.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.core.storage.Database;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

class SyncBusTest {

    @TempDir
    Path folder;

    /** SYNC-BUS local mode: sync asked ON stays off without the licence's network flag; nothing is queued. */
    @Test
    void freeTierKeepsTheBusLocal() throws Exception {
        // The config is written before the first start, so the plugin reads sync mode ON from the
        // outset.
        Path data = Files.createDirectories(folder.resolve("plugins/ShadowEconomy"));
        Files.writeString(data.resolve("config.yml"), "storage:\n  sync:\n    mode: \"ON\"\n");
        try (Fixture f = Fixture.start(folder)) {
            SyncBus bus = f.core.sync();
            // Disabled yet primary: a local bus still counts as primary, so shared timers keep
            // running on it.
            assertFalse(bus.enabled());
            assertTrue(bus.primary());
            f.join("Alice");
            f.console("eco give Alice 5");
            // A balance change while the bus is disabled adds nothing to the outgoing queue.
            assertEquals(0, bus.queued());
            assertEquals(List.of("Sync is off."), f.console("eco sync"));
        }
    }

    /** SYNC-BUS / SYNC-CHANNELS behind the gate: two servers on one database trade balance and message rows. */
    @Test
    void busCarriesRowsBetweenServers() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            // here is the plugin's own bus, under origin alpha. there is a second bus built by
            // hand on the same core and database as beta, with primary false and a 500 ms poll
            // interval, matching the "every 500 ms" in the status line.
            SyncBus here = f.network("alpha", true);
            SyncBus there = new SyncBus(f.core, true, false, "beta", 500, 60_000);
            List<String> got = new CopyOnWriteArrayList<>();
            there.on("bal", got::add);
            there.on("msg", got::add);
            there.start();
            try {
                String id = alice.getUniqueId().toString();
                List<String> shown = TestServer.shown(alice);
                // Payloads are fields joined by SyncBus.join. A bal row of id, currency and amount
                // is applied by alpha as a change, taking the 100 starting coins to 125.
                there.publish("bal", SyncBus.join(id, "coins", "25"));
                there.publish("msg", SyncBus.join(id, "bank.loan-cleared"));
                f.until(() -> shown.contains("Your loan is fully repaid."));
                // compareTo rather than equals, so a scale difference such as 125 against 125.00
                // still matches.
                assertEquals(0, f.core.economy().balance(id, "coins").compareTo(new BigDecimal("125")));

                f.console("eco give Alice 10");
                f.core.tell("00000000-0000-0000-0000-00000000000b", "bank.loan-cleared");
                // beta receives alpha's two rows in the order they were published: the give, sent
                // as a 10.00 change, and the message row.
                f.until(() -> got.size() == 2);
                assertEquals(List.of(id + "|coins|10.00", "00000000-0000-0000-0000-00000000000b|bank.loan-cleared"), got);
                // Waiting for a poll that starts after this moment ensures alpha has read back its
                // own rows; the balance staying at 135 shows the give was not applied twice.
                long polled = System.currentTimeMillis();
                f.until(() -> here.lastPollAt() > polled);
                assertEquals(0, f.core.economy().balance(id, "coins").compareTo(new BigDecimal("135")));
                List<String> status = f.console("eco sync");
                // sent 2 counts alpha's give and message rows; received 2 counts beta's bal and
                // msg rows.
                assertTrue(status.size() == 1 && status.get(0).matches(
                        "Sync alpha \\(primary\\) sent 2, received 2, queued 0, every 500 ms, last poll \\d+ s ago"), status.toString());

                // A batch that a third server commits late, under a lower id than a row already read, still arrives.
                Database db = f.core.database();
                // written opens once the gamma insert has run inside its still-open transaction;
                // commit keeps that transaction open until the test releases it.
                CountDownLatch written = new CountDownLatch(1);
                CountDownLatch commit = new CountDownLatch(1);
                // The gamma row takes its id before alpha's next row does, but it becomes visible
                // to readers only after that row has been read.
                CompletableFuture<Boolean> late = CompletableFuture.supplyAsync(() -> db.transaction(c -> {
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + db.tSync
                            + " (ts, origin, channel, payload) VALUES (?, ?, ?, ?)")) {
                        ps.setLong(1, System.currentTimeMillis());
                        ps.setString(2, "gamma");
                        ps.setString(3, "msg");
                        ps.setString(4, "late");
                        ps.executeUpdate();
                        written.countDown();
                        commit.await();
                    } catch (Exception e) {
                        // The lambda cannot throw checked exceptions, so SQL and interrupt
                        // failures are rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }));
                written.await();
                f.core.tell("00000000-0000-0000-0000-00000000000b", "bank.loan-cleared");
                // beta already has alpha's newer row while gamma's row is still uncommitted.
                f.until(() -> got.size() == 3);
                commit.countDown();
                assertTrue(late.get());
                // After the commit, the row with the lower id still reaches beta, as the fourth
                // payload.
                f.until(() -> got.size() == 4);
                assertEquals("late", got.get(3));
            } finally {
                // Stops beta's polling even when an assertion fails, before the fixture closes the
                // database.
                there.shutdown();
            }
        }
    }

    /** SYNC-PRIMARY: behind the gate, a follower leaves the shared timers (here the interest) to the primary. */
    @Test
    void onlyThePrimaryPaysInterest() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            // f.edit replaces the interest block shown here with one that turns interest on at 10
            // percent per hour.
            f.edit("config.yml", "interest:\n    enabled: false\n    interval: 1h\n    percent: 0.5",
                    "interest:\n    enabled: true\n    interval: 1h\n    percent: 10");
            // Installs a follower bus (primary false), then reloads so the timers are scheduled
            // again under it.
            f.core.sync(new SyncBus(f.core, true, false, "beta", 500, 60_000));
            f.console("eco reload");
            // Runs every async timer at once; under the follower, the balance stays at 100.
            f.server.server().getAsyncScheduler().runTimersNow(f.server.plugin());
            assertEquals("100", f.balance(alice));
            f.core.sync(new SyncBus(f.core, true, true, "alpha", 500, 60_000));
            f.console("eco reload");
            f.server.server().getAsyncScheduler().runTimersNow(f.server.plugin());
            // Under a primary bus the same run pays 10 percent of 100.
            assertEquals("110", f.balance(alice));
        }
    }
}
