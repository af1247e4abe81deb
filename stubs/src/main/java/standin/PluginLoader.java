// Stand-in server host (not Paper API): loads a plug-in from a class loader by its plugin.yml.
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLoader {
    private PluginLoader() { }

    /** Reads plugin.yml from the loader, creates the main class and adds it to the server (not yet enabled). */
    public static JavaPlugin load(Server server, ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("plugin.yml is not on the class path");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(server.getPluginsFolder(), description.getName()));
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /**
     * An enabled plugin standing for an installed dependency: the stand-in plug-in for ShadowEssentials, ShadowRegions,
     * WorldGuard and LuckPerms, otherwise one with only a name (e.g. Vault, PlaceholderAPI).
     */
    public static JavaPlugin placeholder(Server server, String name) {
        JavaPlugin plugin = switch (name) {
            case "ShadowEssentials" -> new net.lorletix.essentials.ShadowEssentials();
            case "ShadowRegions" -> new net.lorletix.regions.ShadowRegions();
            case "WorldGuard" -> new com.sk89q.worldguard.bukkit.WorldGuardPlugin();
            case "LuckPerms" -> new LuckPerms();
            default -> new JavaPlugin() { };
        };
        plugin.init(new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName()), new File(server.getPluginsFolder(), name));
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }
}
