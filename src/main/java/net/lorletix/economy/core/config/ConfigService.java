/*
 * Prepares the plugin's data folder and loads its YAML files. load() copies missing bundled files
 * out of the jar, hands each bundled file to ConfigPorter to bring it up to the running version,
 * and extracts the example files. It then parses the bundled files on disk, plus any extra .yml
 * files in lang, menus and shops, into ConfigFile objects keyed by relative path. Failures caught
 * here go into a shared ProblemLog instead of being thrown, and the getters only see what the last
 * load() put in the map.
 */
package net.lorletix.economy.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigService {

    /**
     * Relative paths with forward slashes that serve as jar resource names, as paths under the
     * data folder and as keys in files; this order is the order of extraction, porting and
     * parsing.
     */
    static final String[] BUNDLED = {
            "config.yml", "currencies.yml", "shop.yml", "market.yml",
            "district.yml", "finance.yml", "mining.yml", "tokens.yml", "bank.yml", "trade.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "menus/wallet.yml", "menus/shop.yml", "menus/market.yml",
            "menus/district.yml", "menus/finance.yml",
            "menus/mining.yml", "shops/token.yml", "shops/crypto.yml"
    };

    /**
     * Documented examples: copied when missing, never ported or loaded.
     */
    static final String[] EXAMPLES = {
            "esempi/it_IT/shop.yml", "esempi/it_IT/shops/token.yml",
            "esempi/it_IT/shops/crypto.yml", "esempi/it_IT/mining.yml",
            "esempi/it_IT/currencies.yml", "esempi/it_IT/tokens.yml",
            "esempi/it_IT/district.yml"
    };

    /**
     * Notes for retired keys, handed to the porter.
     */
    private static final Map<String, String> RETIRED_NOTES = Map.of(
            "license.public-ip-url",
            "license.public-ip-url was removed: the public address now comes from the licence service.");

    /** A configuration problem with its translation key and placeholders. */
    public record Problem(String key, String console, Object... placeholders) {}

    private final Plugin plugin;
    private final File dataFolder;
    /**
     * Insertion order keeps bundled files ahead of extras picked up from folders, and folderFiles
     * returns entries in that order.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    /**
     * Also reached by every ConfigFile through fileProblem, so its problems and load problems end
     * up in one list.
     */
    private final ProblemLog log = new ProblemLog();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** Record a problem, de-duplicated by its console text (live when printing is on). */
    private void problem(String key, String console, Object... placeholders) {
        // ProblemLog drops a console text already recorded since the last clear, so a failure hit
        // twice in one load shows once.
        log.add(key, console, placeholders);
    }

    private void fileProblem(String message) {
        // The message is both the console text and the value of the problem placeholder.
        problem("eco.problem.config", message, "problem", message);
    }

    public void load() {
        // Both are emptied first so a reload reports only its own problems and forgets files
        // removed from disk.
        log.clear();
        files.clear();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problem("eco.problem.data-folder", "Could not create the plugin data folder: " + dataFolder, "folder", String.valueOf(dataFolder));
            // Nothing can be read or written without the folder, so the map stays empty and main()
            // returns null.
            return;
        }
        // Extract bundled files that are not on disk yet.
        for (String name : BUNDLED) {
            extractIfMissing(name);
        }
        // Port the bundled files to this version, then extract the examples.
        portAll();
        for (String name : EXAMPLES) {
            extractIfMissing(name);
        }
        // Parse what now sits on disk.
        for (String name : BUNDLED) {
            File file = new File(dataFolder, name);
            if (file.exists()) {
                files.put(name, new ConfigFile(name, file, this::fileProblem));
            }
        }
        // Pick up extra files dropped into those folders.
        loadFolder("lang");
        loadFolder("menus");
        loadFolder("shops");
    }

    /** The problems added since the last call. */
    public List<String> takeUnprinted() {
        return log.takeUnprinted();
    }

    /** Route every future problem straight to the given console sink. */
    public void printLive(Consumer<String> sink) {
        log.printLive(sink);
    }

    private void portAll() {
        String version = plugin.getPluginMeta().getVersion();
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(), version,
                Map.of(), RETIRED_NOTES, Set.of(),
                line -> plugin.getLogger().info(line));
        for (String name : BUNDLED) {
            try {
                // Null covers both a resource absent from the jar and a read failure; either way
                // the file is skipped with no problem recorded.
                String bundled = readResource(name);
                if (bundled == null) {
                    continue;
                }
                // Skip files whose stored defaults already match this bundle.
                if (alreadyPorted(dataFolder, name, bundled)) continue;
                // A file without a .defaults copy is ported against the bundled history.
                boolean known = new File(dataFolder, ".defaults/" + name).isFile();
                // A file that already has a .defaults copy is ported with an empty history;
                // otherwise ConfigPorter.history builds one from resources read through
                // readResource.
                List<String> history = known
                        ? List.of() : ConfigPorter.history(this::readResource, name);
                porter.port(name, bundled, history);
            } catch (IOException e) {
                // The failure is recorded and the loop goes on, so one unwritable file does not
                // stop the others from being ported.
                problem("eco.problem.write", "Could not update " + name
                                + " to version " + version + ": " + e.getMessage(),
                        "file", name, "error", String.valueOf(e.getMessage()));
            }
        }
        try {
            porter.writeReport();
        } catch (IOException e) {
            // The name is built here only for the message, from the running version.
            String report = "PORTING-" + version + ".txt";
            problem("eco.problem.write", "Could not write " + report + ": " + e.getMessage(),
                    "file", report, "error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * True when the stored .defaults copy equals this bundled text (line endings ignored).
     */
    static boolean alreadyPorted(File dataFolder, String name, String bundled) throws IOException {
        File copy = new File(dataFolder, ".defaults/" + name);
        if (!copy.isFile()) return false;
        String text = java.nio.file.Files.readString(copy.toPath(), java.nio.charset.StandardCharsets.UTF_8);
        // Normalising CRLF to LF on both sides makes a copy holding a: 1\r\n equal to a bundle
        // holding a: 1\n.
        return text.replace("\r\n", "\n").equals(bundled.replace("\r\n", "\n"));
    }

    private String readResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Parse a bundled resource straight from this jar. */
    public YamlConfiguration bundled(String name) {
        // Reads the jar, not the data folder, so edits on disk are not seen; null means the
        // resource is absent or unreadable.
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** Paths of every bundled language, e.g. {@code lang/en_US.yml}, {@code lang/it_IT.yml}. */
    public List<String> bundledLanguages() {
        // Only BUNDLED entries are listed, so extra language files dropped into lang are not
        // included.
        List<String> result = new ArrayList<>();
        for (String name : BUNDLED) {
            if (name.startsWith("lang/")) {
                result.add(name);
            }
        }
        return result;
    }

    private void loadFolder(String folder) {
        File dir = new File(dataFolder, folder);
        // The suffix test ignores case, so Extra.YML is loaded too; listFiles returns null when
        // the folder is missing or is not a directory.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (children == null) {
            return;
        }
        for (File child : children) {
            String id = folder + "/" + child.getName();
            // An entry already parsed from BUNDLED is kept, so a bundled file found again here is
            // not parsed a second time.
            files.computeIfAbsent(id, key -> new ConfigFile(key, child, this::fileProblem));
        }
    }

    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        // Existing files are never overwritten, so user edits stay.
        if (target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        // A name such as menus/wallet.yml needs menus/ created first; if that fails the file is
        // skipped.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problem("eco.problem.create-folder", "Could not create folder " + parent, "folder", String.valueOf(parent));
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problem("eco.problem.missing-resource", "Bundled resource missing from the jar: " + name, "file", name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            problem("eco.problem.write", "Could not write " + name + ": " + e.getMessage(), "file", name, "error", String.valueOf(e.getMessage()));
        }
    }

    public ConfigFile main() {
        // Null when config.yml could not be extracted or load() has not run.
        return get("config.yml");
    }

    public ConfigFile get(String id) {
        return files.get(id);
    }

    public ConfigFile menu(String name) {
        // Builds the key from a bare name, so menu("wallet") looks up menus/wallet.yml.
        return files.get("menus/" + name + ".yml");
    }

    public List<ConfigFile> folderFiles(String folder) {
        List<ConfigFile> result = new ArrayList<>();
        // The trailing slash stops folder menu from matching menus/ entries.
        String prefix = folder + "/";
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /** Everything that went wrong while loading. */
    public List<String> problems() {
        return log.lines();
    }

    /** The same problems with their translation key and placeholders kept. */
    public List<Problem> problemDetails() {
        return log.details();
    }

    public File dataFolder() {
        return dataFolder;
    }

    /**
     * Ensures a folder exists and returns it.
     */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
