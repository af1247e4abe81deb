package net.lorletix.economy.core.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Owns every loaded language and renders MiniMessage entries with named placeholders
 * ({@code "name", value, ...}) in each sender's language.
 *
 * <p>A language is the file in {@code <data>/lang/} with the jar's copy filling the keys it lacks. A key
 * missing from the sender's language is taken from the default language ({@code language.default} in
 * config.yml), and failing that the key itself is shown. Thread-safe: {@link #load()} swaps an
 * immutable snapshot, so async senders never see a half-built one.</p>
 */
public final class MessageService {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Placeholder values are MiniMessage too (callers pass {@code "<green>+5%"}), but limited to styling:
     * item names and chat answers are user text and must not gain click, hover or insertion actions.
     */
    private static final MiniMessage VALUES = MiniMessage.builder().tags(TagResolver.resolver(
            StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(),
            StandardTags.rainbow(), StandardTags.reset())).build();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]+");

    /** One load's languages: by lower-cased tag ({@code en_us}), by language ({@code en}), and the default. */
    private record Snapshot(Map<String, LangFile> byTag, Map<String, LangFile> byLanguage, LangFile fallback,
                            List<LangFile> all, boolean perPlayer, String defaultTag) {

        LangFile find(String tag) {
            if (tag == null) return fallback;
            String t = norm(tag);
            LangFile f = byTag.get(t);
            if (f == null) f = byLanguage.get(LangFile.languageOf(t));
            return f == null ? fallback : f;
        }

        LangFile of(CommandSender s) {
            return perPlayer && s instanceof Player p && p.locale() != null ? find(p.locale().toString()) : fallback;
        }

        /** The entry in {@code lang}, else in the default language; null when neither has it. */
        LangFile.Entry entry(LangFile lang, String key) {
            LangFile.Entry e = lang == null ? null : lang.get(key);
            return e == null && fallback != null ? fallback.get(key) : e;
        }
    }

    private final ConfigService configs;
    private volatile Snapshot snap = new Snapshot(Map.of(), Map.of(), null, List.of(), false, "en_US");
    /** Last delivery time of cooldown-limited keys, per player. */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    /** Reads nothing yet: the configs are loaded later, then {@link #load()} runs. */
    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** (Re)builds every language from the data folder and the jar. */
    public void load() {
        Map<String, LangFile> byTag = new LinkedHashMap<>();
        for (ConfigFile file : configs.folderFiles("lang")) {
            LangFile lang = new LangFile(file.raw(), file.id());
            byTag.putIfAbsent(norm(lang.tag()), lang);
        }
        for (String path : configs.bundledLanguages()) {
            YamlConfiguration yaml = configs.bundled(path);
            if (yaml == null) continue;
            LangFile jar = new LangFile(yaml, path);
            LangFile disk = byTag.putIfAbsent(norm(jar.tag()), jar);
            // Keys an older file on disk lacks come from the jar copy.
            if (disk != null) jar.entries().forEach(disk.entries()::putIfAbsent);
        }
        Map<String, LangFile> byLanguage = new LinkedHashMap<>();
        byTag.forEach((tag, lang) -> byLanguage.putIfAbsent(LangFile.languageOf(tag), lang));
        ConfigFile main = configs.main();
        String wanted = main == null ? "en_US" : main.getString("language.default", "en_US");
        boolean perPlayer = main == null || main.getBool("language.per-player", true);
        LangFile fallback = byTag.getOrDefault(norm(wanted), byLanguage.get(LangFile.languageOf(norm(wanted))));
        if (fallback == null) fallback = byTag.getOrDefault("en_us", byTag.values().stream().findFirst().orElse(null));
        snap = new Snapshot(Map.copyOf(byTag), Map.copyOf(byLanguage), fallback, List.copyOf(byTag.values()),
                perPlayer, fallback == null ? wanted : fallback.tag());
    }

    private static String norm(String tag) {
        return tag.replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /** Sends {@code key} on its channel, with its sound; blank entries send nothing, cooldowns suppress repeats. */
    public void send(CommandSender to, String key, Object... ph) {
        if (to == null) return;
        Snapshot s = snap;
        LangFile.Entry e = s.entry(s.of(to), key);
        if (e == null) {
            to.sendMessage(Component.text(key));
            return;
        }
        if (e.text() == null || e.text().isBlank()) return;
        if (!(to instanceof Player p)) {
            lines(e).forEach(line -> to.sendMessage(parse(line, ph)));
            return;
        }
        if (e.cooldownMillis() > 0) {
            long now = System.currentTimeMillis();
            Map<String, Long> seen = cooldowns.computeIfAbsent(p.getUniqueId(), id -> new ConcurrentHashMap<>());
            Long last = seen.get(key);
            if (last != null && now - last < e.cooldownMillis()) return;
            seen.put(key, now);
        }
        String channel = e.channel() == null ? "CHAT" : e.channel().toUpperCase(Locale.ROOT).replace('-', '_');
        switch (channel) {
            case "ACTION_BAR", "ACTIONBAR" -> p.sendActionBar(parse(e.text().replace('\n', ' '), ph));
            case "TITLE" -> {
                // First line is the title, the second (if any) the subtitle.
                List<String> l = lines(e);
                p.showTitle(Title.title(parse(l.get(0), ph), l.size() > 1 ? parse(l.get(1), ph) : Component.empty()));
            }
            default -> lines(e).forEach(line -> p.sendMessage(parse(line, ph)));
        }
        Sound sound = soundOf(e.sound());
        if (sound != null) p.playSound(p.getLocation(), sound, e.volume(), e.pitch());
    }

    /** Sends a literal MiniMessage line (no language lookup). */
    public void sendRaw(CommandSender to, String miniMessage, Object... ph) {
        to.sendMessage(parse(miniMessage, ph));
    }

    /** Sends {@code key} to every online player in their own language, and to the console. */
    public void broadcast(String key, Object... ph) {
        for (Player p : Bukkit.getOnlinePlayers()) send(p, key, ph);
        send(Bukkit.getConsoleSender(), key, ph);
    }

    /** One component (lines joined by newlines), no prefix: for titles, names and hover text. The key when missing. */
    public Component render(CommandSender viewer, String key, Object... ph) {
        Snapshot s = snap;
        LangFile.Entry e = s.entry(s.of(viewer), key);
        return e == null ? Component.text(key) : parse(e.text(), ph);
    }

    /** One component per line, for lore; empty for a blank entry. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... ph) {
        Snapshot s = snap;
        LangFile.Entry e = s.entry(s.of(viewer), key);
        if (e == null) return new ArrayList<>(List.of(Component.text(key)));
        List<Component> out = new ArrayList<>();
        if (e.text() == null || e.text().isEmpty()) return out;
        for (String line : lines(e)) out.add(parse(line, ph));
        return out;
    }

    private static List<String> lines(LangFile.Entry e) {
        return e.multiline() ? e.lines() : List.of(e.text().split("\n", -1));
    }

    /** MiniMessage with placeholders; a caller's placeholder shadows a standard tag of the same name ({@code <i>}). */
    public Component parse(String miniMessage, Object... ph) {
        if (miniMessage == null) return Component.empty();
        if (ph == null || ph.length < 2) return MM.deserialize(miniMessage);
        TagResolver.Builder resolvers = TagResolver.builder();
        // An odd trailing name is ignored; a null value renders empty.
        for (int i = 0; i + 1 < ph.length; i += 2) {
            String name = String.valueOf(ph[i]).toLowerCase(Locale.ROOT);
            if (!NAME.matcher(name).matches()) continue;
            resolvers.resolver(Placeholder.component(name, VALUES.deserialize(ph[i + 1] == null ? "" : String.valueOf(ph[i + 1]))));
        }
        return MM.deserialize(miniMessage, resolvers.build());
    }

    public String plain(Component c) {
        return c == null ? "" : PLAIN.serialize(c);
    }

    /** Plain text of {@code key} in {@code s}'s language; the key itself when no language has it. */
    public String string(CommandSender s, String key) {
        Snapshot snapshot = snap;
        LangFile.Entry e = snapshot.entry(snapshot.of(s), key);
        return e == null ? key : plain(MM.deserialize(e.text()));
    }

    /** {@link #string(CommandSender, String)} in the default language. */
    public String string(String key) {
        return string(null, key);
    }

    /** The entry's unrendered MiniMessage, so its tags survive inside another message; the key when missing. */
    public String raw(CommandSender s, String key) {
        Snapshot snapshot = snap;
        LangFile.Entry e = snapshot.entry(snapshot.of(s), key);
        return e == null ? key : e.text();
    }

    /** The raw template for a language tag (or its default-language fallback), null when missing. */
    public String rawOrNull(String localeTag, String key) {
        Snapshot s = snap;
        LangFile.Entry e = s.entry(s.find(localeTag), key);
        return e == null ? null : e.text();
    }

    /** The number-formatting locale of {@code s}'s language; the console gets the default. */
    public Locale locale(CommandSender s) {
        Snapshot snapshot = snap;
        LangFile lang = snapshot.of(s);
        return lang == null ? Locale.ROOT : lang.locale();
    }

    /** Default language tag, e.g. {@code en_US}. */
    public String defaultLocale() {
        return snap.defaultTag();
    }

    public List<LangFile> languages() {
        return snap.all();
    }

    /** Drops a quitting player's cooldowns. */
    public void forget(UUID player) {
        cooldowns.remove(player);
    }

    /** A sound by key ({@code entity.experience_orb.pickup} or {@code minecraft:...}); null when blank or unknown. */
    public static Sound soundOf(String name) {
        if (name == null || name.isBlank()) return null;
        NamespacedKey key = NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
        return key == null ? null : Registry.SOUNDS.get(key);
    }
}
