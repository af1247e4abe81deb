/*
 * Starts the plug-in in an empty temporary folder alongside Vault and PlaceholderAPI. It checks
 * that the plug-in enables, writes its economy database file under data and registers all seven
 * commands. It then checks that a newly joined player's balance shows 100 and that the plug-in is
 * disabled after close.
 */
package net.lorletix.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

class PluginStartTest {

    @TempDir
    Path folder;

    @Test
    void enablesFromAnEmptyFolderAndDisablesCleanly() throws Exception {
        TestServer server = TestServer.start(folder.toFile(), "Vault", "PlaceholderAPI");
        assertTrue(server.plugin().isEnabled());
        assertTrue(new File(server.plugin().getDataFolder(), "data/economy.mv.db").exists());
        for (String command : List.of("balance", "pay", "baltop", "transactions", "wallet", "eco", "shadoweconomy")) {
            assertNotNull(server.server().getCommands().get(command), command);
        }
        Player alice = server.join("Alice");
        List<String> shown = server.run(alice, "balance");
        // Only checks that some output line contains 100, the starting balance of a fresh player;
        // the whole output becomes the failure message.
        assertTrue(shown.stream().anyMatch(line -> line.contains("100")), shown.toString());
        server.close();
        assertFalse(server.plugin().isEnabled());
    }
}
