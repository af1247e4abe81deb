package net.lorletix.economy.core.config;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.text.TimeUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A typed wrapper around one YAML file that reads values <em>safely</em>.
 *
 * <p>Every getter takes a <b>default</b> (and, for ranged integers, bounds).
 * Where a getter validates the user's value and finds it unusable, it returns
 * the default and records a problem, so the user learns exactly which key is
 * wrong.</p>
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private YamlConfiguration yaml;
    private final List<String> problems = new ArrayList<>();

    /**
     * Optional live sink for reported problems. When present a problem is passed
     * on the moment it is first seen (and de-duplicated); {@link #problems()}
     * still keeps them all. {@code null} keeps record-only behaviour for files
     * constructed without a sink.
     */
    private final Consumer<String> sink;

    ConfigFile(String id, File file) {
        this(id, file, null);
    }

    ConfigFile(String id, File file, Consumer<String> sink) {
        this.id = id;
        this.file = file;
        this.sink = sink;
        // Loading in the constructor means yaml is set before any getter can run.
        reload();
    }

    /** (Re)reads the file from disk. Idempotent. */
    public void reload() {
        // Problems from the previous load are discarded. The sink is not told about the clearing.
        // Because de-duplication checks this list, a problem found again after a reload reaches
        // the sink again.
        synchronized (this) { problems.clear(); }
        // Bukkit returns an empty configuration for a missing or unreadable file, so every getter
        // then returns its default.
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /** A stable identifier such as {@code "config.yml"}, shown in problem reports. */
    public String id() { return id; }

    /** The underlying file on disk. */
    public File file() { return file; }

    /** Escape hatch for the rare consumer that needs the raw Bukkit view. */
    public YamlConfiguration raw() { return yaml; }

    /** Problems found so far, in discovery order. Cleared on reload. */
    public synchronized List<String> problems() { return List.copyOf(problems); }

    private void problem(String path, Object found, String expected) {
        // Example: "config.yml -> start = abc  (expected: a number such as 1500 or 12.50)".
        record(id + " -> " + path + " = " + found + "  (expected: " + expected + ")");
    }

    /**
     * Records a problem found outside the typed getters (e.g. an unknown key).
     */
    public void report(String path, Object found, String expected) {
        problem(path, found, expected);
    }

    private void record(String text) {
        // De-duplication compares the full text, so the same key with the same bad value is
        // recorded once per load. The sink is called after the lock is released.
        synchronized (this) {
            if (problems.contains(text)) return; // never report the same problem twice
            problems.add(text);
        }
        // pass new problems on to the live sink as well
        if (sink != null) sink.accept(text);
    }

    // ---- typed getters --------------------------------------------------

    /** Boolean value, or {@code def} when missing/invalid. */
    public boolean getBool(String path, boolean def) {
        // Unlike the ranged getInt, this getter and the plain int, long and double getters return
        // def for a wrong-typed value without recording a problem.
        return yaml.getBoolean(path, def);
    }

    /** Integer value, or {@code def} when missing/invalid. */
    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    /** Integer value within {@code [min, max]}: out-of-range values fall back to {@code def} and are reported. */
    public int getInt(String path, int def, int min, int max) {
        // A missing key yields def, which is range-checked as well. def should therefore lie
        // within [min, max], or a missing key gets reported.
        int v = yaml.getInt(path, def);
        if (v < min || v > max) {
            // The reported value is the int Bukkit parsed, not the raw text.
            problem(path, v, "integer between " + min + " and " + max);
            return def;
        }
        return v;
    }

    /** Long value, or {@code def} when missing/invalid. */
    public long getLong(String path, long def) {
        return yaml.getLong(path, def);
    }

    /** Double value, or {@code def} when missing/invalid. */
    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    /**
     * String value, or {@code def} when missing. A number or boolean written
     * where a string belongs comes back in its string form.
     */
    public String getString(String path, String def) {
        String v = yaml.getString(path);
        return v == null ? def : v;
    }

    /** String-list value; an absent key yields an empty list (callers default themselves). */
    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    /**
     * Decimal amount, or {@code def} when missing/invalid. Accepts values such as
     * {@code 1500} or {@code 12.50}; a comma is read as the decimal point.
     */
    public BigDecimal getDecimal(String path, BigDecimal def) {
        Object raw = yaml.get(path);
        if (raw == null) return def;
        try {
            // The comma is swapped before parsing: "12,50" becomes 12.50. "1.500,00" becomes
            // "1.500.00", which throws and is reported. sane() may reject a value that parsed, and
            // that is reported too.
            BigDecimal v = NumberUtil.sane(new BigDecimal(String.valueOf(raw).trim().replace(",", ".")));
            if (v == null) { problem(path, raw, "a number such as 1500 or 12.50"); return def; }
            return v;
        } catch (NumberFormatException e) {
            problem(path, raw, "a number such as 1500 or 12.50");
            return def;
        }
    }

    /** Human duration (see {@link TimeUtil#parse}), or {@code def} when missing/invalid. */
    public Duration getDuration(String path, Duration def) {
        Object raw = yaml.get(path);
        if (raw == null) return def;
        Duration d = TimeUtil.parse(String.valueOf(raw));
        if (d == null) { problem(path, raw, "a duration such as 500ms, 30s, 5m, 2h30m, 7d"); return def; }
        return d;
    }

    /** Convenience: milliseconds from a duration value. */
    public long getMillis(String path, long defMs) {
        // Example: "30s" gives 30000. A missing or invalid value gives defMs.
        Duration d = getDuration(path, Duration.ofMillis(defMs));
        return d == null ? defMs : d.toMillis();
    }

    /** Material by name ({@code DIAMOND}), or {@code def}. */
    public Material getMaterial(String path, Material def) {
        String name = yaml.getString(path);
        if (name == null || name.isBlank()) return def;
        // The name is upper-cased first, so "diamond" matches DIAMOND.
        Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        if (m == null) { problem(path, name, "a valid material name"); return def; }
        return m;
    }

    /**
     * Value of {@code type} by name (case-insensitive, {@code -} read as {@code _}),
     * or {@code def} when missing/invalid.
     */
    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String name = yaml.getString(path);
        if (name == null || name.isBlank()) return def;
        try {
            // "light-blue" and "Light_Blue" both resolve to LIGHT_BLUE.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // The expected text lists every constant in declaration order, so the user sees all
            // valid choices.
            StringBuilder opts = new StringBuilder("one of ");
            E[] vals = type.getEnumConstants();
            for (int i = 0; i < vals.length; i++) {
                if (i > 0) opts.append(", ");
                opts.append(vals[i].name());
            }
            problem(path, name, opts.toString());
            return def;
        }
    }

    /** A raw section, for callers that iterate dynamic keys; {@code null} if absent. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    /** Whether the key exists at all. */
    public boolean contains(String path) {
        return yaml.contains(path);
    }

    /** Sets a value (call {@link #save()} to persist). */
    public void set(String path, Object value) {
        // This changes memory only. A reload() before save() discards the change.
        yaml.set(path, value);
    }

    /**
     * Writes the in-memory configuration back to disk, creating the parent
     * folder if needed.
     */
    public void save() {
        // On failure the caller learns only through problems() or the sink, never through an
        // exception.
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // a failed save is recorded as a problem, not thrown
            record(id + " -> could not be saved: " + e.getMessage());
        }
    }
}
