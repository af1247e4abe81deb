// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

public final class LocalPlayer implements RegionAssociable {
    private final String name;

    public LocalPlayer(String name) { this.name = name; }
    public String getName() { return name; }
}
