// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service; this.provider = provider; this.priority = priority; this.plugin = plugin;
    }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
    public ServicePriority getPriority() { return priority; }
}
