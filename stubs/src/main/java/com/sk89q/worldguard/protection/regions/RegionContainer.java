// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldguard.protection.regions;

public final class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
