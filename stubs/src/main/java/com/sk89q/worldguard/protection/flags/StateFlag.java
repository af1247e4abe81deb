// Stand-in for the WorldGuard/WorldEdit API (not obtainable here): only what ShadowEconomy's RegionBridge reflects on.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag {
    private final String name;

    public StateFlag(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
