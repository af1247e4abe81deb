// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, main, version and the permissions block (node: {default, children}). */
public class PluginDescriptionFile implements PluginMeta {
    private final String name, main, version;
    private final Map<String, Object> permissions;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream yml) {
        Map<String, Object> map = new Yaml().load(yml);
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = String.valueOf(map.get("version"));
        Object perms = map.get("permissions");
        permissions = perms instanceof Map ? (Map<String, Object>) perms : Map.of();
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name; this.version = version; this.main = main; permissions = Map.of();
    }

    public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Object> getPermissions() { return permissions; }
}
