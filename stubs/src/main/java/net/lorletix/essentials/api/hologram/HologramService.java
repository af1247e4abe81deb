// Stand-in for ShadowEssentials' hologram service contract (not obtainable here): only what ShadowEconomy's HologramBridge calls.
package net.lorletix.essentials.api.hologram;

import java.util.List;
import org.bukkit.Location;

/** Holograms by id; lines are MiniMessage text, "icon:MATERIAL" shows an item. */
public interface HologramService {
    boolean isAvailable();
    boolean create(String id, Location location, List<String> lines);
    void update(String id, List<String> lines);
    void remove(String id);
    void removeAll(String prefix);
}
