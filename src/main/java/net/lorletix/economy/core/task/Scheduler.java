package net.lorletix.economy.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Plugin-owned wrapper around the global, region, entity and async schedulers.
 * Every task is guarded so failures are logged, and most scheduled tasks are tracked so they can be cancelled together.
 */
public final class Scheduler {

	private final Plugin plugin;
	/**
	 * The set is concurrent because tasks are tracked from any thread.
	 */
	private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private final boolean folia;

	public Scheduler(Plugin plugin) {
		this.plugin = plugin;
		this.folia = detectFolia();
	}

	private static boolean detectFolia() {
		try {
			// The presence of this class is what marks the server as Folia.
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}

	public boolean isFolia() {
		return folia;
	}

	/** Runs on the global region scheduler as soon as possible. */
	public void global(Runnable runnable) {
		track(Bukkit.getGlobalRegionScheduler().run(plugin, task -> guard(runnable).run()));
	}

	/** Runs on the global region scheduler after the given number of ticks. */
	public void globalLater(Runnable runnable, long ticks) {
		// Only positive delays reach runDelayed; zero or less runs at once.
		if (ticks <= 0) {
			global(runnable);
			return;
		}
		track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> guard(runnable).run(), ticks));
	}

	/** Runs repeatedly on the global region scheduler. */
	public ScheduledTask globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
		// Delay and period are raised to at least one tick, so 0 becomes 1.
		ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> guard(runnable).run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
		track(task);
		return task;
	}

	/** Runs right away on the async scheduler. */
	public void async(Runnable runnable) {
		track(Bukkit.getAsyncScheduler().runNow(plugin, task -> guard(runnable).run()));
	}

	public void asyncLater(Runnable runnable, long millis) {
		if (millis <= 0) {
			async(runnable);
			return;
		}
		track(Bukkit.getAsyncScheduler().runDelayed(plugin, task -> guard(runnable).run(), millis, TimeUnit.MILLISECONDS));
	}

	/** Runs repeatedly on the async scheduler; delay and period are in milliseconds. */
	public ScheduledTask asyncTimer(Runnable runnable, long delayMillis, long periodMillis) {
		ScheduledTask task = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> guard(runnable).run(), Math.max(1, delayMillis), Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
		track(task);
		return task;
	}

	/** Runs on the entity's scheduler, or globally when there is no entity. */
	public void entity(Entity entity, Runnable runnable) {
		if (entity == null) {
			global(runnable);
			return;
		}
		// This task is not tracked, and its result is discarded, so cancelAll does not reach it.
		entity.getScheduler().run(plugin, task -> guard(runnable).run(), null);
	}

	/** Like the above, but runs retired when the entity is gone or the task could not be scheduled. */
	public void entity(Entity entity, Runnable runnable, Runnable retired) {
		try {
			// If scheduling returns null or throws, retired runs here on the calling thread
			// instead.
			if (entity != null && entity.getScheduler().run(plugin, task -> guard(runnable).run(), retired == null ? null : guard(retired)) != null) {
				return;
			}
		} catch (RuntimeException ignored) {
		}
		if (retired != null) {
			guard(retired).run();
		}
	}

	public void entityLater(Entity entity, Runnable runnable, long ticks) {
		if (entity == null) {
			globalLater(runnable, ticks);
			return;
		}
		if (ticks <= 0) {
			entity(entity, runnable);
			return;
		}
		entity.getScheduler().runDelayed(plugin, task -> guard(runnable).run(), null, ticks);
	}

	/** Runs on the region that owns the location, or globally when the location has no world. */
	public void region(Location location, Runnable runnable) {
		if (location == null || location.getWorld() == null) {
			global(runnable);
			return;
		}
		track(Bukkit.getRegionScheduler().run(plugin, location, task -> guard(runnable).run()));
	}

	/** Whether the current thread may touch the entity. */
	public boolean owns(Entity entity) {
		// Off Folia, and for a null entity, this is always true.
		return !folia || entity == null || Bukkit.isOwnedByCurrentRegion(entity);
	}

	/** Runs at once if this thread owns the entity, otherwise on the entity's scheduler. */
	public void onEntity(Entity entity, Runnable runnable) {
		if (owns(entity)) {
			runnable.run();
		} else {
			entity(entity, runnable);
		}
	}

	/** Runs at once if this thread owns the location's region, otherwise on that region. */
	public void onRegion(Location location, Runnable runnable) {
		if (!folia || location == null || location.getWorld() == null || Bukkit.isOwnedByCurrentRegion(location)) {
			runnable.run();
		} else {
			region(location, runnable);
		}
	}

	/** Runs at once on the global tick thread, otherwise schedules it there. */
	public void onGlobal(Runnable runnable) {
		// Off Folia, this runs inline on whatever thread calls it.
		if (folia && !Bukkit.isGlobalTickThread()) {
			global(runnable);
		} else {
			runnable.run();
		}
	}

	/** Logs failures so an exception never escapes a scheduled task. */
	private Runnable guard(Runnable runnable) {
		return () -> {
			try {
				runnable.run();
			} catch (Throwable error) {
				plugin.getLogger().log(Level.WARNING, "A scheduled task failed: " + error, error);
			}
		};
	}

	void track(ScheduledTask task) {
		if (task == null) {
			return;
		}
		tracked.add(task);
		// Finished and cancelled tasks are pruned only once more than 64 are held. While all of
		// them are live, the set can stay larger.
		if (tracked.size() > 64) {
			tracked.removeIf(Scheduler::over);
		}
	}

	static boolean over(ScheduledTask task) {
		ScheduledTask.ExecutionState state = task.getExecutionState();
		return state == ScheduledTask.ExecutionState.FINISHED || state == ScheduledTask.ExecutionState.CANCELLED;
	}

	int trackedCount() {
		return tracked.size();
	}

	public void cancelAll() {
		for (ScheduledTask task : tracked) {
			try {
				// A failing cancel is ignored so the remaining tasks are still cancelled.
				task.cancel();
			} catch (Exception ignored) {
			}
		}
		tracked.clear();
	}
}
