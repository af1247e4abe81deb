// Stand-in for ShadowEssentials' hologram service (not obtainable here): keeps the holograms it is given.
package net.lorletix.essentials;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.lorletix.essentials.api.hologram.HologramService;
import org.bukkit.Location;

public final class Holograms implements HologramService {
    public record Hologram(Location location, List<String> lines) { }

    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    @Override public boolean isAvailable() { return true; }

    @Override public boolean create(String id, Location location, List<String> lines) {
        holograms.put(id, new Hologram(location.clone(), List.copyOf(lines)));
        return true;
    }

    @Override public void update(String id, List<String> lines) {
        holograms.computeIfPresent(id, (key, old) -> new Hologram(old.location(), List.copyOf(lines)));
    }

    @Override public void remove(String id) { holograms.remove(id); }

    @Override public void removeAll(String prefix) { holograms.keySet().removeIf(id -> id.startsWith(prefix)); }

    /** The live holograms by id. */
    public Map<String, Hologram> all() { return holograms; }
}
