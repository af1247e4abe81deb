// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    public void unregister(Class<?> service, Object provider) {
        providers.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }

    public void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.getPlugin() == plugin); }

    /** The highest-priority provider (the first registered among equals). */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers) if (r.getPlugin() == plugin) out.add(r);
        return out;
    }
}
