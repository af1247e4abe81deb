/*
 * Covers the admin "eco" subcommands: changing balances, reset with confirmation, flush and audit
 * reports, status and language listings, sync state, reload problems and importing balances from
 * other plugins' userdata. Commands are run either as a player with f.run or from the console with
 * f.console. Work that reports asynchronously to the console is observed by capturing the
 * console's shown lines first and then polling with f.until until the expected line appears. The
 * import test writes into a real plugins folder under the working directory and removes it again
 * in a finally block.
 */
package net.lorletix.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.core.sync.SyncBus;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

class EcoCommandTest {

    @TempDir
    Path folder;

    /**
     * Looks up by name through the account store, so it also works for players who never joined,
     * such as Carl.
     */
    private static String coins(Fixture f, String name) {
        Account account = f.core.accounts().findByName(name);
        return account.balance("coins").stripTrailingZeros().toPlainString();
    }

    /**
     * Reads by UUID through the economy service, used for imported owners known only by UUID.
     */
    private static String coins(Fixture f, UUID owner) {
        return f.core.economy().balance(owner.toString(), "coins").stripTrailingZeros().toPlainString();
    }

    /**
     * Matches by substring, so a console line passes as long as it contains the expected text.
     */
    private static boolean saw(List<String> shown, String line) {
        return shown.stream().anyMatch(s -> s.contains(line));
    }

    @Test
    void giveTakeSetAndReset() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player admin = f.join("Admin");
            admin.setOp(true);
            Player bob = f.join("Bob");
            // Bob starts at 100, so giving 50 reports 150.
            assertEquals(List.of("Gave 50 $ to Bob. Balance: 150 $"), f.run(admin, "eco give Bob 50"));
            assertTrue(bob.shown().contains("You received 50 $."));
            // Carl has never joined; "add" gives him an account holding just 10, with no starting
            // balance added.
            assertEquals(List.of("Gave 10 $ to Carl. Balance: 10 $"), f.run(admin, "eco add Carl 10"));
            // Bob holds 150, so taking 500 fails and reports 350 missing instead of going
            // negative.
            assertEquals(List.of("Bob is missing 350 $."), f.run(admin, "eco take Bob 500"));
            assertEquals(List.of("Took 50 $ from Bob. Balance: 100 $"), f.run(admin, "eco remove Bob 50"));
            assertTrue(bob.shown().contains("50 $ was taken from you."));
            // Negative amounts are rejected as invalid numbers rather than treated as a take.
            assertEquals(List.of("Not a valid number: -5"), f.run(admin, "eco give Bob -5"));
            assertEquals(List.of("Set Bob's balance to 0 $."), f.run(admin, "eco set Bob 0"));
            assertEquals("0", coins(f, "Bob"));

            // Reset from a player only asks first and shows the current balance; the value stays 0
            // until confirmed.
            assertEquals("Reset Bob's Coin balance (0 $)?", f.run(admin, "eco reset Bob").get(0));
            assertEquals("0", coins(f, "Bob"));
            assertTrue(f.button(admin, "[Confirm]"));
            // Confirming restores Bob to the starting 100.
            assertEquals("100", coins(f, "Bob"));
            // From the console the reset runs at once without a prompt, moving Carl from 10 to
            // 100.
            assertEquals(List.of("Reset Carl to 100 $."), f.console("eco reset Carl"));
            assertEquals("100", coins(f, "Carl"));
        }
    }

    @Test
    void flushAndAuditReportWhatHappened() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            f.join("Bob");
            f.console("eco give Bob 50");
            f.console("eco take Bob 20");
            // The console view is captured before the flush so asynchronous report lines are
            // collected as they arrive.
            List<String> console = TestServer.shown(f.server.console());
            f.console("eco flush");
            // One wallet (Bob) and three log lines: the starting deposit, the give and the take.
            f.until(() -> saw(console, "Saved 1 wallets and 3 log lines."));
            f.console("eco audit 1");
            // Created 150 is the starting 100 plus the give of 50; destroyed 20 is the take,
            // leaving net and circulation at 130.
            f.until(() -> saw(console, "Created 150 $, destroyed 20 $, net 130 $, in circulation 130 $"));
            assertTrue(console.contains(" • Admin give: +50 $ -0 $") && console.contains(" • Admin take: +0 $ -20 $")
                    && console.contains(" • Deposit: +100 $ -0 $"), console.toString());
        }
    }

    @Test
    void statusLangSyncLicenseHelpAndReload() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            List<String> status = f.console("eco status");
            assertTrue(status.containsAll(List.of(" • Storage: local file", " • Vault: registered (coins)",
                    " • Placeholders: registered", " • Modules: shop, chestshop")), status.toString());
            List<String> langs = f.console("eco lang");
            // Exactly two languages are listed, Italian first, each line continuing after the
            // opening parenthesis.
            assertTrue(langs.size() == 2 && langs.get(0).startsWith(" • it_IT Italiano (") && langs.get(1).startsWith(" • en_US English ("), langs.toString());
            assertEquals(List.of("Sync is off."), f.console("eco sync"));
            // Multi-server sync needs a licence: the bus is set up behind that gate.
            SyncBus off = f.core.sync();
            f.core.sync(new SyncBus(f.core, true, false, "lobby-2", 1500, 60_000));
            // The reported server id and 1500 ms interval come from the constructor arguments just
            // passed; a bus that has not polled yet shows "-" for the last poll.
            assertEquals(List.of("Sync lobby-2 (follower) sent 0, received 0, queued 0, every 1500 ms, last poll - s ago"), f.console("eco sync"));
            f.core.sync(off);
            assertTrue(f.console("eco license").contains("Status: Free version."));
            // Both a bare "eco" and an unknown subcommand fall back to the help header.
            assertEquals("ShadowEconomy admin", f.console("eco").get(0));
            assertEquals("ShadowEconomy admin", f.console("eco what").get(0));
            Player player = f.join("Bob");
            // A player without op is refused, and the reply names the shadoweconomy.admin
            // permission.
            assertTrue(f.run(player, "eco status").get(0).contains("shadoweconomy.admin"));

            // "soon" is not a valid duration, so reload still completes but reports one problem
            // naming the offending key.
            f.edit("config.yml", "cooldown: 3s", "cooldown: soon");
            List<String> reload = f.console("eco reload");
            assertTrue(reload.get(0).endsWith("Problems: 1"), reload.toString());
            assertTrue(reload.get(1).contains("economy.pay.cooldown"), reload.toString());
        }
    }

    @Test
    void importsEssentialsAndCmiUserdataFromTheWorkingDirectory() throws Exception {
        // ImportService reads plugins/<Plugin>/userdata relative to the working directory, as on a server.
        Path plugins = Path.of("plugins");
        // Remembered so cleanup removes only the two plugin folders when plugins already existed,
        // and the whole folder otherwise.
        boolean existed = Files.exists(plugins);
        UUID dave = UUID.randomUUID(), erin = UUID.randomUUID();
        try (Fixture f = Fixture.start(folder)) {
            Path essentials = Files.createDirectories(Path.of("plugins/Essentials/userdata"));
            // The money value is written as a quoted string to check that it is still parsed as
            // 250.5.
            Files.writeString(essentials.resolve(dave + ".yml"), "money: '250.5'\nlast-account-name: Dave\n");
            // A file name that is not a UUID is skipped, which gives the "1 skipped" count below.
            Files.writeString(essentials.resolve("notauuid.yml"), "money: 5\n");
            Path cmi = Files.createDirectories(Path.of("plugins/CMI/userdata"));
            Files.writeString(cmi.resolve(erin + ".yml"), "Balance: 40\nusername: Erin\n");
            List<String> console = TestServer.shown(f.server.console());

            assertEquals(List.of("Importing from essentials..."), f.console("eco import essentials"));
            f.until(() -> saw(console, "Import from essentials: 1 players, 1 skipped. Balances were added"));
            f.console("eco import essentials");
            // The second additive import doubles Dave to 2 × 250.5 = 501; no starting 100 is
            // included because Dave never joined.
            f.until(() -> "501".equals(coins(f, dave)));
            assertEquals(List.of("Dave has 501 $ Coin."), f.console("balance Dave coins"));
            f.console("eco import cmi overwrite");
            f.until(() -> saw(console, "Import from cmi: 1 players, 0 skipped. Existing balances were replaced."));
            assertEquals("40", coins(f, erin));
            // Overwrite replaces rather than adds, so running it twice still leaves Erin at 40.
            f.console("eco import cmi overwrite");
            // Waits for the second report so the balance check below runs after the second import
            // has finished.
            f.until(() -> console.stream().filter(s -> s.startsWith("Import from cmi")).count() == 2);
            assertEquals("40", coins(f, erin));
            // The unknown-source error is also reported asynchronously on the console, not as the
            // command's direct reply.
            f.console("eco import ichor");
            f.until(() -> saw(console, "Unknown source. Use essentials or cmi."));
        } finally {
            for (String dir : existed ? List.of("plugins/Essentials", "plugins/CMI") : List.of("plugins")) delete(new File(dir));
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file or a missing path, so recursion stops there.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
