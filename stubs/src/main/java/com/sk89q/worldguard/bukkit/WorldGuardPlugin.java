// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Regions;

/** The "WorldGuard" plug-in; its regions are the stand-in's console-defined ones. */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin instance;

    public static WorldGuardPlugin inst() { return instance; }

    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player.getName()); }

    @Override public void onEnable() {
        instance = this;
        Regions.of(Bukkit.getServer());
    }
}
