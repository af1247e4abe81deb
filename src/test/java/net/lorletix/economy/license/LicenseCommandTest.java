/*
 * Checks the licence commands on the free tier. It covers the license.yml written at first start,
 * the info output and its aliases, the keys activate refuses without storing them, claim errors,
 * and the order in which refresh looks for a key. It also covers who may reload, the cap of 30
 * players online, and the License rules for host binding and encoding. The status helper reduces
 * the info output to its single Status line for comparison.
 */
package net.lorletix.economy.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import net.lorletix.economy.Fixture;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;
import standin.TestServer;

/** The free tier with its licence check in force: every key and claim here is refused. */
class LicenseCommandTest {

    /**
     * A key of the right shape that the plug-in refuses with "The signature is wrong.".
     */
    private static final String FORGED = "SE1.AAAA.BBBB";

    @TempDir
    Path folder;

    private Path data() { return folder.resolve("plugins/ShadowEconomy"); }

    /** Points the licence service at the local stand-in before the plug-in starts. */
    private void service(String url) throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), "license:\n  activation-url: \"" + url + "\"\n");
    }

    private static String status(Fixture f) {
        // Throws if the info output has no line starting with "Status: ".
        return f.console("shadoweconomy info").stream().filter(line -> line.startsWith("Status: ")).findFirst().orElseThrow();
    }

    /** LIC-FILE + LIC-INFO: license.yml is written once with an empty key; info shows the free tier. */
    @Test
    void firstStartWritesLicenseFileAndShowsFreeTier() throws Exception {
        Path file = data().resolve("license.yml");
        try (Fixture f = Fixture.start(folder)) {
            String text = Files.readString(file);
            // The file ends with an empty key and explains the ways to give one.
            assertTrue(text.endsWith("key: \"\"\n") && text.contains("/shadoweconomy license activate <key>")
                    && text.contains("SHADOWECONOMY_LICENSE"), text);
            List<String> info = f.console("shadoweconomy");
            assertEquals("ShadowEconomy licence", info.get(0));
            assertTrue(info.containsAll(List.of("Tier: Free State: free", "Status: Free version.",
                    "Limits: players 30, currencies 1, chest shops 3", "Auction ✘ District ✘ Finance ✘",
                    "Bank ✘ Mining ✘ Tokens ✘", "MySQL ✘ Network ✘", "Upgrade to premium to unlock every module.")), info.toString());
            // The server id is 32 lower-case hex characters.
            assertTrue(info.stream().anyMatch(line -> line.matches("Server: [0-9a-f]{32}")), info.toString());
            // Each alias must print exactly the same lines.
            assertEquals(info, f.console("eco license"));
            assertEquals(info, f.console("shadoweconomy licence status"));
            List<String> unknown = f.console("shadoweconomy upgrade");
            assertEquals("Unknown action: upgrade", unknown.get(0));
            // An unknown action prints one error line followed by the whole info output.
            assertEquals(info, unknown.subList(1, unknown.size()));
            Player alice = f.join("Alice");
            // Players without the licence admin permission get only this refusal line.
            assertEquals(List.of("You lack the permission shadoweconomy.admin.license."), f.run(alice, "shadoweconomy"));
        }
        // The first fixture is closed, so the next start reads the key written here.
        Files.writeString(file, "key: \"" + FORGED + "\"\n");
        service("http://localhost:1");
        try (Fixture f = Fixture.start(folder)) {
            // A key already present is kept as written; the file is not rewritten.
            assertEquals("key: \"" + FORGED + "\"\n", Files.readString(file));
            assertEquals("Status: The signature is wrong.", status(f));
        }
    }

    /** LIC-ACTIVATE: malformed, unsupported and badly signed keys are refused locally; nothing is stored. */
    @Test
    void activateRefusesKeysThatFailTheCheck() throws Exception {
        try (LicenseServer service = LicenseServer.start(0)) {
            service(service.url());
            try (Fixture f = Fixture.start(folder)) {
                String file = Files.readString(data().resolve("license.yml"));
                // A freshly made Ed25519 pair signs the key, so its only fault is the signature.
                var pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
                // Valid from today for 30 days, so dates play no part in the refusal.
                long today = LocalDate.now().toEpochDay();
                String foreign = LicenseKey.sign(new License(License.VERSION, "TEST-1", License.Platform.DIRECT, "", "Tester",
                        today, today + 30, License.Bind.NONE, List.of(), Set.of()), pair.getPrivate());
                assertEquals(List.of("Activation failed: The signature is wrong."),
                        f.console("shadoweconomy activate " + foreign));
                assertEquals(List.of("Activation failed: The key is malformed."), f.console("shadoweconomy activate not-a-key"));
                assertEquals(List.of("Activation failed: The key version is not supported."),
                        f.console("shadoweconomy license activate SE2.AAAA.BBBB"));
                // Without a key argument the usage line is printed and nothing is checked.
                assertEquals(List.of("Usage: /eco license activate key"), f.console("eco license activate"));
                // Every refusal leaves license.yml exactly as first written.
                assertEquals(file, Files.readString(data().resolve("license.yml")));
                assertEquals(LicenseService.Tier.FREE, f.core.license().tier());
                assertEquals("Status: Free version.", status(f));
            }
        }
    }

    /** LIC-CLAIM error paths (the refusal itself: LicenseClaimTest): no code, then a service that does not answer. */
    @Test
    void claimWithoutCodeOrReachableService() throws Exception {
        String url;
        // The service is started only to get a URL and is closed at once, so nothing answers there
        // during the test.
        try (LicenseServer gone = LicenseServer.start(0)) {
            url = gone.url();
        }
        service(url);
        try (Fixture f = Fixture.start(folder)) {
            // A code of only spaces counts as no code and gives the usage line.
            assertEquals(List.of("Usage: /eco license claim code"), f.console("shadoweconomy claim  "));
            // The claim is acknowledged at once; its result comes later on the console.
            assertEquals(List.of("Claim sent, please wait..."), f.console("shadoweconomy claim ABC-123"));
            List<String> shown = TestServer.shown(f.server.console());
            f.until(() -> shown.contains("Claim refused: The licence service could not be reached."));
            assertEquals(LicenseService.Tier.FREE, f.core.license().tier());
        }
    }

    /** LIC-KEY + LIC-REFRESH: the key is re-read on refresh from property, license.yml, config, ShadowControl, in that order. */
    @Test
    void refreshReadsTheKeyFromEachPlace() throws Exception {
        try (LicenseServer service = LicenseServer.start(0)) {
            service(service.url());
            try (Fixture f = Fixture.start(folder)) {
                // A key in config.yml that is refused for its signature.
                Files.writeString(data().resolve("config.yml"), "license:\n  activation-url: \"" + service.url() + "\"\n  key: \"" + FORGED + "\"\n");
                Path suite = folder.resolve("plugins/ShadowControl/licenses.yml");
                Files.createDirectories(suite.getParent());
                // A key in the other plug-in's licences file that is refused as malformed.
                Files.writeString(suite, "shadoweconomy: \"SE1.##.##\"\n");
                // Reload applies the edited config before any refresh.
                f.console("shadoweconomy reload");
                Files.writeString(data().resolve("license.yml"), "key: \"SE9.AAAA.BBBB\"\n");
                // With the property set to "bad", it wins over every file and gives "malformed".
                System.setProperty("shadoweconomy.license", "bad");
                try {
                    assertEquals(List.of("Licence refreshed. Tier: Free"), f.console("shadoweconomy refresh"));
                    assertEquals("Status: The key is malformed.", status(f));
                } finally {
                    // The property is cleared in finally so it cannot reach later tests in the
                    // same JVM.
                    System.clearProperty("shadoweconomy.license");
                }
                f.console("shadoweconomy refresh");
                // Without the property, license.yml is next, and its key version is not supported.
                assertEquals("Status: The key version is not supported.", status(f));
                Files.writeString(data().resolve("license.yml"), "key: \"\"\n");
                f.console("shadoweconomy refresh");
                // With license.yml blank, the config key follows and fails on its signature.
                assertEquals("Status: The signature is wrong.", status(f));
                Files.writeString(data().resolve("config.yml"), "license:\n  activation-url: \"" + service.url() + "\"\n");
                f.console("shadoweconomy reload");
                f.console("shadoweconomy refresh");
                // With the config key removed, only the other plug-in's file is left, and its key
                // is malformed.
                assertEquals("Status: The key is malformed.", status(f));
                Files.delete(suite);
                f.console("shadoweconomy refresh");
                // With no key anywhere, the status is plain free.
                assertEquals("Status: Free version.", status(f));
            }
        }
    }

    /** LIC-RELOAD: reloads the whole plug-in for shadoweconomy.admin only. */
    @Test
    void reloadNeedsAdminAndAppliesEditedFiles() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player alice = f.join("Alice");
            // The licence permission alone is not enough; reload needs shadoweconomy.admin.
            alice.setPermission("shadoweconomy.admin.license", true);
            assertEquals(List.of("You lack the permission shadoweconomy.admin."), f.run(alice, "shadoweconomy reload"));
            f.edit("currencies.yml", "symbol: \"$\"", "symbol: \"€\"");
            List<String> done = f.console("shadoweconomy reload");
            assertTrue(done.get(0).matches("Reloaded in \\d+ ms\\. Problems: 0"), done.toString());
            // The reload has applied the edited symbol: the balance now shows in euros.
            assertTrue(f.run(alice, "balance").stream().anyMatch(line -> line.contains("100 €")));
        }
    }

    /** Free tier: player commands stop above 30 players online, except for admins. */
    @Test
    void freeTierCapsPlayerCommandsAtThirty() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            // 29 players join here, so the next one is the 30th.
            for (int i = 1; i < 30; i++) f.join("P" + i);
            Player last = f.join("Last");
            assertTrue(f.run(last, "balance").stream().anyMatch(line -> line.contains("Coin: 100 $")));
            Player over = f.join("Over");
            // The 31st player online is refused.
            assertEquals(List.of("The free version allows 30 players online (now 31)."), f.run(over, "balance"));
            over.setPermission("shadoweconomy.admin", true);
            // Admin permission lifts the cap for the same player.
            assertTrue(f.run(over, "balance").stream().anyMatch(line -> line.contains("Coin: 100 $")));
        }
    }

    /** LIC-CHECK rules a key rests on: server binding patterns, payload round trip, version. */
    @Test
    void bindingAndPayloadRules() {
        // Bound to servers by three host patterns: one with a wildcard, one exact, one blank.
        License bound = new License(License.VERSION, "L-7", License.Platform.SPIGOT, "12345", "Owner", 20000, 0,
                License.Bind.SERVER, List.of("mc-*.example.org", "play.example.org", " "), Set.of("Universal"));
        // One matching name is enough, and case does not matter.
        assertTrue(bound.allows(List.of("other", "MC-01.example.org")));
        assertTrue(bound.allows(List.of("play.example.org")));
        // A name with extra text after the match, a dash in place of a dot, or an empty name
        // matches no pattern, including the blank one.
        assertFalse(bound.allows(List.of("mc-01.example.org.evil", "play-example.org", "")));
        // A server-bound licence with no names to check is refused.
        assertFalse(bound.allows(List.of()));
        // An ONLINE binding allows even with no names, whatever its host list.
        assertTrue(new License(1, "L-8", License.Platform.DIRECT, "", "", 0, 0, License.Bind.ONLINE, List.of("x"), Set.of())
                .allows(List.of()));

        // Encoding and decoding keep the host list, blank entry included.
        License back = License.decode(bound.encode());
        assertEquals(List.of("mc-*.example.org", "play.example.org", " "), back.hosts());
        // The "Universal" flag makes it universal, and 0 as the second day value makes it
        // perpetual.
        assertTrue(back.isUniversal() && back.isPerpetual() && "12345".equals(back.buyer()));
        byte[] other = bound.encode();
        other[0] = 2;
        // With the first encoded byte set to 2, decode returns null instead of a License.
        assertNull(License.decode(other));
    }
}
