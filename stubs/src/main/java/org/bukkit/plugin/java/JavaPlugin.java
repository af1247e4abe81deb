// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Set up by standin.PluginLoader through init() before it is enabled. */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();

    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description; this.dataFolder = dataFolder;
        logger = Logger.getLogger(description.getName());
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** Called by the plugin manager: flips the flag, then runs onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
}
