// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A task of any of the schedulers: ticks for the tick-driven ones, a Future for the async one. */
public class ScheduledTask implements BukkitTask {
    public enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }

    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    final long period;
    long due;
    Future<?> future;
    private volatile ExecutionState state = ExecutionState.IDLE;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> body, long due, long period) {
        this.plugin = plugin; this.body = body; this.due = due; this.period = period;
    }

    public Plugin getOwningPlugin() { return plugin; }
    public ExecutionState getExecutionState() { return state; }
    public boolean isCancelled() { return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING; }

    public synchronized void cancel() {
        if (state == ExecutionState.IDLE) state = ExecutionState.CANCELLED;
        else if (state == ExecutionState.RUNNING) state = ExecutionState.CANCELLED_RUNNING;
        if (future != null) future.cancel(false);
    }

    /** Runs the body once; false when the task is over (finished or cancelled). */
    boolean runOnce() {
        synchronized (this) {
            if (isCancelled() || state == ExecutionState.FINISHED) return false;
            state = ExecutionState.RUNNING;
        }
        try {
            body.accept(this);
        } catch (Throwable t) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", t);
        }
        synchronized (this) {
            if (state == ExecutionState.CANCELLED_RUNNING) { state = ExecutionState.CANCELLED; return false; }
            state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            return period > 0;
        }
    }
}
