package net.lorletix.economy.core.text;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One translation file, parsed into a flat, ordered map of dotted keys (nested YAML flattened to {@code parent.child}).
 *
 * <p>A section holding {@code text} or {@code lines} becomes a single rich entry that may also carry
 * {@code channel}, {@code sound}, {@code volume}, {@code pitch} and {@code cooldown}. Sibling keys ending in
 * {@code -sound}, {@code -channel}, {@code -cooldown}, {@code -volume} or {@code -pitch} are folded onto their base key.
 */
public final class LangFile {

    /**
     * One localized message. Either
     * <ul>
     *   <li>{@code text} - single-line body, or</li>
     *   <li>{@code lines} - a multi-line block (each item is one output line; null when there is no block),
     *       in which case {@code text} holds the lines joined with {@code \n}.</li>
     * </ul>
     * Timing and delivery are the same for both shapes.
     */
    public record Entry(String text, String channel, String sound, float volume, float pitch, long cooldownMillis,
                        List<String> lines) {
        static Entry of(String text) {
            return new Entry(text, "CHAT", null, 1.0f, 1.0f, 0, null);
        }

        /** True when this entry carries a non-empty multi-line block. */
        public boolean multiline() {
            return lines != null && !lines.isEmpty();
        }
    }

    private final String tag;
    private final String displayName;
    private final Locale locale;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public LangFile(File file) {
        this(YamlConfiguration.loadConfiguration(file), file.getName());
    }

    /**
     * Built from already-read YAML. The file name (any directory part and a {@code .yml} ending stripped) is the
     * tag used when the file has no {@code meta.locale}.
     */
    public LangFile(YamlConfiguration yaml, String name) {
        if (name == null) name = "";
        // Both separators are handled, so "lang/en_US.yml" and "lang\en_US.yml" both give the tag
        // "en_US".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        String fallbackTag = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        this.tag = yaml.getString("meta.locale", fallbackTag);
        this.displayName = yaml.getString("meta.name", tag);
        this.locale = toLocale(tag);
        flatten(yaml, "");
        foldPresentation();
    }

    /**
     * Collapses the per-key presentation siblings back onto their key: {@code title-sound}, {@code title-volume} and
     * {@code brand-pitch} (and the like, for channel and cooldown) become fields of {@code title} and {@code brand},
     * and disappear as entries. Siblings without an existing base key stay as ordinary entries.
     */
    private void foldPresentation() {
        Map<String, Map<String, String>> cues = new LinkedHashMap<>();
        // Iterate over a copy, because matched siblings are removed from entries inside the loop.
        for (String k : List.copyOf(entries.keySet())) {
            for (String suffix : SUFFIXES) {
                // Fold only when the base key exists; otherwise the sibling stays an ordinary
                // entry. The break means a key folds under its first matching suffix only.
                if (k.endsWith(suffix) && entries.containsKey(k.substring(0, k.length() - suffix.length()))) {
                    cues.computeIfAbsent(k.substring(0, k.length() - suffix.length()), x -> new LinkedHashMap<>())
                            .put(suffix.substring(1), entries.get(k).text());
                    entries.remove(k);
                    break;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> cue : cues.entrySet()) {
            Entry b = entries.get(cue.getKey());
            Map<String, String> c = cue.getValue();
            // A missing or null-parsed cooldown keeps the base entry's value.
            Duration cooldown = c.containsKey("cooldown") ? TimeUtil.parse(c.get("cooldown")) : null;
            // Sibling values override the base, including a rich entry's own fields, while its
            // text and lines are kept. Example: title "Hi" with title-volume "0.5" becomes title
            // with volume 0.5f.
            entries.put(cue.getKey(), new Entry(b.text(),
                    c.getOrDefault("channel", b.channel()),
                    c.getOrDefault("sound", b.sound()),
                    number(c.get("volume"), b.volume()),
                    number(c.get("pitch"), b.pitch()),
                    cooldown == null ? b.cooldownMillis() : cooldown.toMillis(),
                    b.lines()));
        }
    }

    private static final java.util.List<String> SUFFIXES =
            java.util.List.of("-sound", "-channel", "-cooldown", "-volume", "-pitch");

    /**
     * An unparsable number keeps the fallback instead of failing the whole file.
     */
    private static float number(String value, float fallback) {
        if (value == null) return fallback;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void flatten(ConfigurationSection section, String prefix) {
        for (String key : section.getKeys(false)) {
            // Only top-level meta and config-version are skipped; a nested "meta" section is still
            // read.
            if (prefix.isEmpty() && (key.equals("meta") || key.equals("config-version"))) continue;
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object raw = section.get(key);
            if (raw instanceof ConfigurationSection cs) {
                // A section with text or lines becomes a single entry, and its children are not
                // flattened further.
                if (cs.contains("text") || cs.contains("lines")) entries.put(path, richEntry(cs));
                else flatten(cs, path);
            } else if (raw instanceof List<?> list) {
                // Non-string list items are stored as their string form.
                List<String> lines = list.stream().map(String::valueOf).toList();
                entries.put(path, new Entry(String.join("\n", lines), "CHAT", null, 1.0f, 1.0f, 0, lines));
            } else if (raw != null) {
                entries.put(path, Entry.of(String.valueOf(raw)));
            }
        }
    }

    private Entry richEntry(ConfigurationSection cs) {
        // A missing cooldown defaults to "0", and a null parse result becomes 0 ms.
        Duration cooldown = TimeUtil.parse(cs.getString("cooldown", "0"));
        List<String> lines = cs.contains("lines") ? cs.getStringList("lines") : null;
        // An explicit text wins over the joined lines.
        String text = cs.getString("text", lines == null ? "" : String.join("\n", lines));
        return new Entry(
                text,
                cs.getString("channel", "CHAT"),
                cs.getString("sound"),
                (float) cs.getDouble("volume", 1.0),
                (float) cs.getDouble("pitch", 1.0),
                cooldown == null ? 0 : cooldown.toMillis(),
                lines
        );
    }

    private static Locale toLocale(String tag) {
        // "en_US" and "pt-BR" both give language plus country; any parts after the second are
        // ignored.
        String[] parts = tag.split("[_-]");
        return parts.length >= 2 ? Locale.of(parts[0], parts[1]) : Locale.of(parts[0]);
    }

    public String tag() {
        return tag;
    }

    public String displayName() {
        return displayName;
    }

    public Locale locale() {
        return locale;
    }

    public Entry get(String key) {
        return entries.get(key);
    }

    /**
     * This returns the live map rather than a copy, so changes made through it affect this file.
     */
    public Map<String, Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    /**
     * The language part of a tag, which is the tag cut at its first {@code _} (or, failing that, {@code -}) - so
     * {@code en_NZ} and {@code en_US} are both {@code en}.
     */
    public static String languageOf(String tag) {
        if (tag == null) return "";
        // The underscore is preferred, so "zh-Hant_TW" gives "zh-Hant".
        int cut = tag.indexOf('_');
        if (cut < 0) cut = tag.indexOf('-');
        return cut < 0 ? tag : tag.substring(0, cut);
    }
}
