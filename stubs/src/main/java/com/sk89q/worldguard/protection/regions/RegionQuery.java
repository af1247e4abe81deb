// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import org.bukkit.Bukkit;
import standin.Regions;

/** Over the stand-in regions, which know only the build flag: members of every region at the spot may build. */
public final class RegionQuery {
    public boolean testState(Location at, RegionAssociable subject, StateFlag... flags) {
        String name = subject instanceof LocalPlayer player ? player.getName() : "";
        return Regions.of(Bukkit.getServer()).canBuild(name, at.world(), (int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
    }
}
