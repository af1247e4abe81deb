// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The console: has every permission; records what it is shown. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> shown = new CopyOnWriteArrayList<>();

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { show(message); }
    @Override public void sendMessage(Component message) { show(PlainTextComponentSerializer.plainText().serialize(message)); }

    /** Lines shown so far (live list; the host and tests read and clear it). */
    public List<String> shown() { return shown; }

    private void show(String line) {
        shown.add(line);
    }
}
