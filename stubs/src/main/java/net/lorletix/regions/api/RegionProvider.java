// Stand-in for ShadowRegions' region-provider contract (not obtainable here): only what ShadowEconomy's RegionBridge calls.
package net.lorletix.regions.api;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface RegionProvider {
    boolean canBuild(Player player, Location location);
    List<String> regionsAt(Location location);
    boolean isMember(Player player, Location location);
}
