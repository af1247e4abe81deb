/*
 * Sends a licence claim to a local licence service that refuses it, and checks that the refusal
 * reaches the console and the plug-in stays on the free tier with no licence.
 */
package net.lorletix.economy.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;
import standin.TestServer;

class LicenseClaimTest {

    @TempDir
    Path folder;

    @Test
    void theLicenceServiceStandInRefusesAClaim() throws Exception {
        try (LicenseServer service = LicenseServer.start(0)) {
            // The config is written before the plug-in starts, so its activation URL points at the
            // local service.
            Path config = Files.createDirectories(folder.resolve("plugins/ShadowEconomy")).resolve("config.yml");
            Files.writeString(config, "license:\n  activation-url: \"" + service.url() + "\"\n");
            try (Fixture fixture = Fixture.start(folder)) {
                // The console output is taken before the command is sent; the wait below reads it
                // again until the reply arrives.
                List<String> shown = TestServer.shown(fixture.server.console());
                fixture.console("shadoweconomy claim ABCD-1234");
                // The claim is answered later, so the test waits for the refusal line instead of
                // reading the command's direct reply.
                fixture.until(() -> shown.contains("Claim refused: " + LicenseServer.REFUSAL));
                assertFalse(fixture.core.license().isPremium());
                // A refused claim stores no licence at all.
                assertNull(fixture.core.license().license());
            }
        }
    }
}
