package net.lorletix.economy.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings a file on disk up to the bundled version. Keys new in the bundle are added, values the
 * user left at an earlier default follow the bundle, the user's own values stay, and retired keys
 * go with a note. The bundled text is then kept in {@code .defaults/<name>}, so the next port
 * compares against it and a file is ported once per version. Every change is listed in
 * {@code PORTING-<version>.txt}.
 */
public final class ConfigPorter {

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    /** Old path to new path, moved with the user's value. */
    private final Map<String, String> renamed;
    private final Map<String, String> retiredNotes;
    /** Paths (and everything under them) that belong to the user: nothing is added or removed there. */
    private final Set<String> userOwned;
    private final Consumer<String> log;
    private final List<String> report = new ArrayList<>();

    public ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> renamed,
                        Map<String, String> retiredNotes, Set<String> userOwned, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renamed = renamed;
        this.retiredNotes = retiredNotes;
        this.userOwned = userOwned;
        this.log = log;
    }

    /**
     * Earlier bundled texts of a file, oldest first. The jar resource {@code history/versions.txt}
     * names the earlier versions, one a line; each keeps its files under {@code history/<version>/}.
     * Empty when the jar carries no history.
     */
    public static List<String> history(Function<String, String> readResource, String name) {
        String index = readResource.apply("history/versions.txt");
        if (index == null) return List.of();
        List<String> texts = new ArrayList<>();
        for (String line : index.split("\\R")) {
            String v = line.trim();
            if (v.isEmpty() || v.startsWith("#")) continue;
            String text = readResource.apply("history/" + v + "/" + name);
            if (text != null) texts.add(text);
        }
        return texts;
    }

    /**
     * Ports {@code <data>/<name>} to {@code bundledText}. The earlier defaults are the
     * {@code .defaults} copy when present, else {@code history}. Without any, only missing keys are
     * added.
     */
    public void port(String name, String bundledText, List<String> history) throws IOException {
        File file = new File(dataFolder, name);
        // Not on disk: extraction failed and reported it; the next load extracts and ports it.
        if (!file.isFile()) return;
        File copy = new File(dataFolder, ".defaults/" + name);
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // A file equal to the bundle (a fresh install) only needs its .defaults copy.
        if (!text.replace("\r\n", "\n").equals(bundledText.replace("\r\n", "\n"))) {
            YamlConfiguration user = parse(text);
            if (user == null) throw new IOException(name + " is not valid YAML; fix it to receive the new settings");
            YamlConfiguration bundled = parse(bundledText);
            List<YamlConfiguration> bases = new ArrayList<>();
            if (copy.isFile()) bases.add(parse(Files.readString(copy.toPath(), StandardCharsets.UTF_8)));
            for (String old : history) bases.add(parse(old));
            bases.removeIf(Objects::isNull);
            List<String> changes = merge(user, bundled, bases);
            if (!changes.isEmpty()) {
                write(file, user.saveToString());
                report.add("");
                report.add(name);
                for (String change : changes) report.add("  - " + change);
                log.accept(pluginName + ": " + name + " updated to version " + version + " ("
                        + changes.size() + " change(s), see PORTING-" + version + ".txt)");
            }
        }
        write(copy, bundledText);
    }

    private List<String> merge(YamlConfiguration user, YamlConfiguration bundled, List<YamlConfiguration> bases) {
        List<String> changes = new ArrayList<>();
        for (Map.Entry<String, String> move : renamed.entrySet()) {
            String from = move.getKey(), to = move.getValue();
            if (user.contains(from) && !user.contains(to)) {
                user.set(to, user.get(from));
                remove(user, from);
                changes.add("renamed " + from + " to " + to + " (value kept)");
            }
        }
        for (String path : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(path) || owned(path)) continue;
            Object value = bundled.get(path);
            if (!user.contains(path)) {
                // A key the earlier defaults had was removed by the user, so it stays removed.
                if (bases.stream().anyMatch(b -> b.contains(path)) || underValue(user, path)) continue;
                user.set(path, value);
                changes.add("added " + path + ": " + value);
            } else if (!Objects.equals(user.get(path), value) && wasDefault(bases, path, user.get(path))) {
                user.set(path, value);
                changes.add("updated " + path + " to the new default: " + value);
            }
        }
        for (String path : List.copyOf(user.getKeys(true))) {
            if (!user.contains(path) || user.isConfigurationSection(path) || bundled.contains(path) || owned(path)) continue;
            String note = retiredNotes.get(path);
            if (note != null) {
                remove(user, path);
                changes.add("removed " + path + ": " + note);
                log.accept(pluginName + ": " + note);
            } else if (wasDefault(bases, path, user.get(path))) {
                remove(user, path);
                changes.add("removed " + path + " (no longer used)");
            }
        }
        return changes;
    }

    /** Writes the report of this load's changes; nothing when nothing changed. */
    public void writeReport() throws IOException {
        if (report.isEmpty()) return;
        File file = new File(dataFolder, "PORTING-" + version + ".txt");
        List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            lines.add(pluginName + " " + version + ": changes made to your files.");
            lines.add("Your own values were kept; values left at an old default now follow the new one.");
        }
        lines.addAll(report);
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        report.clear();
    }

    private boolean owned(String path) {
        for (String root : userOwned) {
            if (path.equals(root) || path.startsWith(root + ".")) return true;
        }
        return false;
    }

    private static boolean wasDefault(List<YamlConfiguration> bases, String path, Object value) {
        for (YamlConfiguration base : bases) {
            if (!base.isConfigurationSection(path) && Objects.equals(base.get(path), value)) return true;
        }
        return false;
    }

    /** True when a parent of the path is a plain value in the user's file (setting it would replace that value). */
    private static boolean underValue(YamlConfiguration yaml, String path) {
        for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
            String parent = path.substring(0, dot);
            if (yaml.contains(parent) && !yaml.isConfigurationSection(parent)) return true;
        }
        return false;
    }

    /** Removes a key and the sections it leaves empty. */
    private static void remove(YamlConfiguration yaml, String path) {
        yaml.set(path, null);
        for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.')) {
            path = path.substring(0, dot);
            ConfigurationSection section = yaml.getConfigurationSection(path);
            if (section == null || !section.getKeys(false).isEmpty()) break;
            yaml.set(path, null);
        }
    }

    private static YamlConfiguration parse(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
            return yaml;
        } catch (InvalidConfigurationException e) {
            return null;
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.createDirectories(file.toPath().getParent());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
