// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Follows the entity: runs on the tick queue while it is valid, otherwise runs retired (or returns null). */
public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return runDelayed(plugin, task, retired, 1); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (!entity.isValid()) return null;
        return Bukkit.getGlobalRegionScheduler().schedule(plugin, t -> {
            if (entity.isValid()) task.accept(t);
            else if (retired != null) retired.run();
        }, delayTicks, 0);
    }
}
