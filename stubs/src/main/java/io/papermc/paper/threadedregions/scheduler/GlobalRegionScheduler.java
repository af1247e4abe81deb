// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Tick-driven queue shared by the global, region and entity schedulers; tick() runs on the caller. */
public class GlobalRegionScheduler {
    private final List<ScheduledTask> queue = new ArrayList<>();
    private long tick;

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return schedule(plugin, task, delayTicks, 0); }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    public void cancelTasks(Plugin plugin) {
        for (ScheduledTask t : snapshot()) if (t.getOwningPlugin() == plugin) t.cancel();
    }

    synchronized ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        ScheduledTask scheduled = new ScheduledTask(plugin, task, tick + Math.max(1, delay), period);
        queue.add(scheduled);
        return scheduled;
    }

    private synchronized List<ScheduledTask> snapshot() { return new ArrayList<>(queue); }

    /** Advances one tick and runs every task that is due, in the order they were scheduled. */
    public void tick() {
        long now;
        synchronized (this) { now = ++tick; }
        for (ScheduledTask t : snapshot()) {
            if (t.isCancelled()) { remove(t); continue; }
            if (t.due > now) continue;
            if (t.runOnce()) t.due = now + t.period; else remove(t);
        }
    }

    private synchronized void remove(ScheduledTask t) { queue.remove(t); }
}
