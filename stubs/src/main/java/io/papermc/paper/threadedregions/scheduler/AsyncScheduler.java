// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on daemon threads with real-time delays. */
public class AsyncScheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private final Set<ScheduledTask> tasks = ConcurrentHashMap.newKeySet();

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        ScheduledTask t = add(plugin, task, 0);
        synchronized (t) { t.future = executor.schedule(t::runOnce, delay, unit); }
        return t;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask t = add(plugin, task, Math.max(1, period));
        synchronized (t) { t.future = executor.scheduleAtFixedRate(t::runOnce, initialDelay, period, unit); }
        return t;
    }

    private ScheduledTask add(Plugin plugin, Consumer<ScheduledTask> task, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        tasks.removeIf(t -> t.getExecutionState() == ScheduledTask.ExecutionState.FINISHED || t.isCancelled());
        ScheduledTask t = new ScheduledTask(plugin, task, 0, period);
        tasks.add(t);
        return t;
    }

    /** Host, for tests: runs every live repeating task of this period (in its own unit) once now, on the caller. */
    public int runRepeating(long period) {
        int ran = 0;
        for (ScheduledTask t : tasks) if (t.period == period && t.period > 0 && t.runOnce()) ran++;
        return ran;
    }

    /** Host control for tests (not Paper API): every live repeating task of the plugin runs once now on the executor; waits for them. */
    public void runTimersNow(Plugin plugin) {
        for (ScheduledTask t : tasks) {
            if (t.getOwningPlugin() != plugin || t.period <= 0 || t.isCancelled()) continue;
            try { executor.submit(t::runOnce).get(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    /** Host, for tests: waits (5 s at most) for the one-shot tasks already due, as time passes before a server stops. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && tasks.stream().anyMatch(t -> t.period == 0
                && t.future instanceof ScheduledFuture<?> f && !f.isDone() && f.getDelay(TimeUnit.MILLISECONDS) <= 0)) Thread.sleep(2);
    }

    public void cancelTasks(Plugin plugin) {
        for (ScheduledTask t : tasks) if (t.getOwningPlugin() == plugin) t.cancel();
    }

    /** Stops accepting tasks and waits briefly for running ones. */
    public void shutdown() {
        executor.shutdownNow();
        try { executor.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
