// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldedit.util;

/** A point in a world, by world name. */
public record Location(String world, double x, double y, double z) { }
