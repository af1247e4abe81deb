/*
 * Checks the config porting that runs when the plugin starts. A first start lays down the data
 * folder and a default config.yml. The test then ages that file by changing one value and removing
 * one key, and deletes the stored copy under .defaults. A second start must keep the changed
 * value, restore the missing key and write a porting report. A third start, after the user removes
 * the key again, must leave it removed.
 */
package net.lorletix.economy.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.economy.Fixture;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPorterTest {

    @TempDir
    Path folder;

    @Test
    void portKeepsTheUsersValuesAddsNewKeysAndLeavesAPortedFileAlone() throws Exception {
        File data;
        try (Fixture fixture = Fixture.start(folder)) {
            // The fixture is closed before the files are edited, so the next start reads them from
            // disk rather than from a running plugin.
            data = fixture.server.plugin().getDataFolder();
        }
        File config = new File(data, "config.yml");
        // An older config: the user changed a value, and the key the new version brings is missing.
        YamlConfiguration old = YamlConfiguration.loadConfiguration(config);
        old.set("economy.pay.minimum", 7);
        old.set("economy.pay.tax-percent", null);
        old.save(config);
        // With the stored defaults copy gone, the next start has nothing recorded as already
        // ported, so it ports this file.
        Files.delete(new File(data, ".defaults/config.yml").toPath());

        try (Fixture fixture = Fixture.start(folder)) {
            YamlConfiguration ported = YamlConfiguration.loadConfiguration(config);
            assertEquals(7, ported.getInt("economy.pay.minimum"));
            assertTrue(ported.contains("economy.pay.tax-percent"));
            assertTrue(new File(data, "PORTING-1.0.0.txt").isFile());
        }

        // Ported once: a key the user removes afterwards is not brought back.
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(config);
        edited.set("economy.pay.tax-percent", null);
        edited.save(config);
        try (Fixture fixture = Fixture.start(folder)) {
            assertFalse(YamlConfiguration.loadConfiguration(config).contains("economy.pay.tax-percent"));
        }
    }
}
