// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugins, @EventHandler dispatch (priority order, ignoreCancelled) and plugin.yml permission defaults. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) { }
    private record Perm(String byDefault, Map<String, Boolean> children) { }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Perm> permissions = new HashMap<>();

    public PluginManager(Server server) { this.server = server; }

    // ---- plugins
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /** Adds a loaded plugin and its declared permissions. */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getPermissions().forEach((node, spec) -> declare(node, spec));
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getGlobalRegionScheduler().cancelTasks(plugin);
        server.getAsyncScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    // ---- events
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
            }
        }
    }

    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " cannot be triggered asynchronously from primary server thread.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- permissions
    @SuppressWarnings("unchecked")
    private void declare(String node, Object spec) {
        Map<String, Object> m = spec instanceof Map ? (Map<String, Object>) spec : Map.of();
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (m.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
        permissions.put(node.toLowerCase(Locale.ROOT), new Perm(String.valueOf(m.getOrDefault("default", "op")).toLowerCase(Locale.ROOT), children));
    }

    public boolean isDeclared(String node) { return permissions.containsKey(node.toLowerCase(Locale.ROOT)); }

    /** Every node a sender has set: plugin.yml defaults that apply, then the explicit grants; children follow their parent. */
    public Map<String, Boolean> effectivePermissions(boolean op, Map<String, Boolean> granted) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        permissions.forEach((node, p) -> {
            boolean on = switch (p.byDefault) { case "true" -> true; case "op" -> op; case "not op", "!op", "notop" -> !op; default -> false; };
            if (on) put(out, node, true, 0);
        });
        granted.forEach((node, value) -> put(out, node, value, 0));
        return out;
    }

    private void put(Map<String, Boolean> out, String node, boolean value, int depth) {
        out.put(node, value);
        Perm p = permissions.get(node);
        if (p == null || depth > 16) return;
        p.children.forEach((child, same) -> put(out, child, same == value, depth + 1));
    }
}
