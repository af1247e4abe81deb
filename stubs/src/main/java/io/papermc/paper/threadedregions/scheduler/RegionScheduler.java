// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** One region (not Folia): tasks go to the global tick queue. */
public class RegionScheduler {
    private final GlobalRegionScheduler global;

    public RegionScheduler(GlobalRegionScheduler global) { this.global = global; }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return global.run(plugin, task); }
}
