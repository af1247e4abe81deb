/*
 * Starts a test server with Vault and PlaceholderAPI in a temporary folder, has a player join, and
 * checks that /balance shows a starting balance of 100.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostTest {

    @TempDir
    Path folder;

    @Test
    void aPlayerJoinsTypesBalanceAndReadsTheStartingBalance() throws Exception {
        try (Host host = new Host(TestServer.start(folder.toFile(), "Vault", "PlaceholderAPI"), null)) {
            host.handle("join Alice");
            String shown = host.handle("run Alice /balance");
            // The whole output is passed as the failure message, so a failed check prints it.
            assertTrue(shown.lines().anyMatch(line -> line.startsWith("[Alice] ") && line.contains("100")), shown);
        }
    }
}
