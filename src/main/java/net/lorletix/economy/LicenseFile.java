package net.lorletix.economy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Writes {@code license.yml} in the plugin's folder when it does not exist yet.
 *
 * <p>The file is only ever created, never rewritten, so a key pasted by hand is never
 * overwritten. Its comments say where the key is looked for and what happens without it.
 */
public final class LicenseFile {
    private LicenseFile() {}

    /** Creates {@code license.yml} in {@code dataFolder} if absent. Never throws: failures are only logged. */
    public static void ensure(File dataFolder, String pluginName, String commandLabel, Logger log) {
        try {
            if (dataFolder == null) {
                return;
            }
            File file = new File(dataFolder, "license.yml");
            // An existing file is left alone, even if its key is empty, so a hand-pasted key is
            // never overwritten.
            if (file.exists()) {
                return;
            }
            // If the folder is missing and cannot be created, it returns without writing and
            // without logging.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                return;
            }
            // Locale.ROOT keeps case mapping independent of the server locale. For "ShadowEconomy"
            // the hints read shadoweconomy and SHADOWECONOMY_LICENSE.
            String lower = pluginName.toLowerCase(Locale.ROOT);
            // The trailing empty element makes the file end with a newline after the key line.
            String text = String.join("\n",
                    "# =====================================================================",
                    "#  " + pluginName + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + commandLabel + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   " + lower + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + pluginName.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D" + lower + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    "");
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException failure) {
            // With a null logger, failures pass silently, including the NullPointerException from
            // a null pluginName.
            if (log != null) {
                log.warning("Could not write license.yml: " + failure.getMessage());
            }
        }
    }
}
