// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML on SnakeYAML: block style, two-space indent, header written as comment lines. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setAllowUnicode(true);
        dump.setDereferenceAliases(true);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(Integer.MAX_VALUE);
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(load, dump);
    }

    @Override public String saveToString() {
        if (options.copyDefaults) copyDefaults();
        StringBuilder out = new StringBuilder();
        for (String line : options.header) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!options.header.isEmpty()) out.append('\n');
        Map<String, Object> values = plain(this);
        return values.isEmpty() ? out.toString() : out.append(yaml().dump(values)).toString();
    }

    /** Sections as nested maps, for the dumper. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    /**
     * Only the leading comment lines survive loading, as the header, so saving writes no comments
     * below it. Bukkit keeps the comments attached to each key and writes them back on save.
     */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        List<String> header = new ArrayList<>();
        for (String line : contents.split("\r?\n", -1)) {
            if (!line.startsWith("#")) {
                if (!line.isBlank()) header.clear();
                break;
            }
            header.add(line.replaceFirst("^# ?", ""));
        }
        options.setHeader(header);
        map.clear();
        if (input != null) ((Map<?, ?>) input).forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) createSection(String.valueOf(k), m);
            else set(String.valueOf(k), v);
        });
    }

    /** The file's configuration; empty when the file is missing or unreadable (the latter is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
