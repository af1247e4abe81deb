// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.command.brigadier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;

/** The command registrar and map: labels and aliases to BasicCommands; dispatches "label args..." lines. */
public class Commands {
    private final Map<String, BasicCommand> byLabel = new ConcurrentHashMap<>();

    public Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command) {
        Set<String> added = new LinkedHashSet<>();
        List<String> labels = new ArrayList<>();
        labels.add(label);
        if (aliases != null) labels.addAll(aliases);
        for (String l : labels) {
            String key = l.toLowerCase(Locale.ROOT);
            if (byLabel.putIfAbsent(key, command) == null) added.add(key);
        }
        return added;
    }

    public BasicCommand get(String label) { return byLabel.get(label.toLowerCase(Locale.ROOT)); }

    /** Runs a line such as "eco give Bob 5"; false when the label is unknown. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.strip().split("\\s+");
        BasicCommand command = parts[0].isEmpty() ? null : get(parts[0].startsWith("/") ? parts[0].substring(1) : parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        command.execute(() -> sender, args);
        return true;
    }

    /** Suggestions for a partly typed line; a trailing space starts a new empty argument. */
    public Collection<String> suggest(CommandSender sender, String line) {
        String[] parts = line.stripLeading().split(" ", -1);
        BasicCommand command = parts.length < 2 ? null : get(parts[0].startsWith("/") ? parts[0].substring(1) : parts[0]);
        if (command == null) return List.of();
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.suggest(() -> sender, args);
    }
}
