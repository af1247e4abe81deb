// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
    Logger getLogger();
    boolean isEnabled();
    InputStream getResource(String path);
    void onEnable();
    void onDisable();
}
