// Stand-in for the ShadowRegions plug-in (not obtainable here): its region provider over the stand-in's console-defined regions.
package net.lorletix.regions;

import java.util.List;
import net.lorletix.regions.api.RegionProvider;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Regions;

public class ShadowRegions extends JavaPlugin implements RegionProvider {
    private Regions regions;

    @Override public void onEnable() {
        regions = Regions.of(Bukkit.getServer());
        Bukkit.getServicesManager().register(RegionProvider.class, this, this, ServicePriority.Normal);
    }

    @Override public boolean canBuild(Player player, Location l) {
        return regions.canBuild(player.getName(), l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    @Override public List<String> regionsAt(Location l) { return regions.at(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public boolean isMember(Player player, Location l) {
        return regions.isMember(player.getName(), l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }
}
