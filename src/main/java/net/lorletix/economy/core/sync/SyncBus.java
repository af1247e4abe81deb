package net.lorletix.economy.core.sync;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.storage.Database;

/**
 * Optional messaging between servers through a shared database table.
 * Each server writes its own messages as rows and polls for rows written by the others,
 * handing each one to the handler registered for its channel.
 */
public final class SyncBus {

	public interface Handler {
		void accept(String payload);
	}

	private final net.lorletix.economy.EconomyCore core;
	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	private final Queue<String[]> outbox = new ConcurrentLinkedQueue<>();
	/** Rows read above the cursor, by id, with the time each was first read. */
	private final Map<Long, Long> seen = new ConcurrentHashMap<>();
	/** How long the cursor waits at a gap in the ids for a batch that another server commits late. */
	private static final long LATE_MILLIS = 10_000;

	private final boolean enabled;
	private final boolean primary;
	private final String serverId;
	private final long pollMillis;
	private final long keepMillis;

	private volatile long lastId;
	private volatile long sent;
	private volatile long received;
	private volatile long lastPollAt;
	private volatile long lastPurgeAt;

	private ScheduledTask task;

	public SyncBus(net.lorletix.economy.EconomyCore core, boolean enabled, boolean primary, String serverId, long pollMillis, long keepMillis) {
		this.core = core;
		this.enabled = enabled;
		this.primary = primary;
		this.serverId = serverId;
		// Both intervals have floors: a poll of 100 ms becomes 500 ms, and a keep time under one
		// minute becomes 60 000 ms.
		this.pollMillis = Math.max(500, pollMillis);
		this.keepMillis = Math.max(60_000, keepMillis);
	}

	/** Starts reading from the current head of the sync table. */
	public void start() {
		if (!enabled) {
			return;
		}
		Database db = core.database();
		// Reading starts after the current highest id, so rows written before this server started
		// are never replayed. COALESCE turns an empty table into 0.
		List<Long> top = db.query("SELECT COALESCE(MAX(id), 0) FROM " + db.tSync, rows -> rows.getLong(1));
		lastId = top.isEmpty() ? 0 : top.get(0);
		lastPurgeAt = System.currentTimeMillis();
		// Each tick flushes, then polls, then purges. A failure is reported under "sync" and the
		// timer keeps running on the next period.
		task = core.scheduler().asyncTimer(() -> {
			try {
				flush();
				poll();
				purge();
			} catch (Exception e) {
				core.errors().report(e, "sync");
			}
		}, pollMillis, pollMillis);
		core.logger().info("Sync: on, this server is '" + serverId + "'" + (primary ? " and owns the shared timers." : " and follows another server."));
	}

	public void shutdown() {
		if (task != null) {
			try {
				task.cancel();
			} catch (Exception ignored) {
			}
		}
		if (enabled) {
			// This drains at most 1000 batches of up to 500 lines. It stops at the first failed
			// flush, because that flush requeues its lines and would otherwise retry forever.
			for (int rounds = 0; rounds < 1000 && !outbox.isEmpty(); rounds++) {
				if (!flush()) {
					break;
				}
			}
		}
	}

	public void on(String channel, Handler handler) {
		handlers.put(channel, handler);
	}

	/**
	 * Queues a line for sending; safe to call from any thread.
	 * Payloads longer than 500 characters are dropped.
	 */
	public void publish(String channel, String payload) {
		if (!enabled) {
			return;
		}
		// Oversized payloads are dropped silently. A null payload is still queued.
		if (payload != null && payload.length() > 500) {
			return;
		}
		outbox.add(new String[]{channel, payload});
	}

	private boolean flush() {
		if (outbox.isEmpty()) {
			return true;
		}
		List<String[]> batch = new ArrayList<>();
		String[] line;
		// One transaction carries at most 500 lines. Lines published while this runs stay queued
		// for the next flush.
		while (batch.size() < 500 && (line = outbox.poll()) != null) {
			batch.add(line);
		}
		if (batch.isEmpty()) {
			return true;
		}
		Database db = core.database();
		// The whole batch shares one timestamp, and purge compares against it.
		long now = System.currentTimeMillis();
		boolean done = db.transaction(c -> {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + db.tSync + " (ts, origin, channel, payload) VALUES (?, ?, ?, ?)")) {
				for (String[] row : batch) {
					ps.setLong(1, now);
					ps.setString(2, serverId);
					ps.setString(3, row[0]);
					ps.setString(4, row[1]);
					ps.addBatch();
				}
				ps.executeBatch();
			} catch (Exception e) {
				// This rethrows checked SQL errors unchecked out of the callback.
				throw new IllegalStateException(e);
			}
		});
		if (done) {
			sent += batch.size();
			return true;
		}
		/* Requeue the batch so the next flush retries it. */
		outbox.addAll(batch);
		// Returning false ends the shutdown drain. Requeued lines go behind anything published in
		// the meantime, so their order is not kept across a failure.
		return false;
	}

	private void poll() {
		Database db = core.database();
		long from = lastId;
		List<Object[]> rows = db.query(
				"SELECT id, origin, channel, payload FROM " + db.tSync + " WHERE id > ? ORDER BY id ASC LIMIT 2000",
				rs -> new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)},
				from);
		lastPollAt = System.currentTimeMillis();
		// A row above a gap in the ids is read again until LATE_MILLIS after it was first read, so
		// a lower id that another server commits later is still seen. Then the cursor passes it.
		for (Map.Entry<Long, Long> row : seen.entrySet()) {
			if (lastPollAt - row.getValue() >= LATE_MILLIS) {
				lastId = Math.max(lastId, row.getKey());
				seen.remove(row.getKey());
			}
		}
		if (rows.isEmpty()) {
			return;
		}
		for (Object[] row : rows) {
			long id = (Long) row[0];
			// Each row is taken once, this server's own rows, rows with no handler and rows whose
			// handler throws included. Rows are seen in ascending id order, except a lower id that
			// was committed late. A backlog beyond 2000 rows is read over several polls.
			if (seen.putIfAbsent(id, lastPollAt) != null) {
				continue;
			}
			if (serverId.equals(row[1])) {
				continue;
			}
			Handler handler = handlers.get((String) row[2]);
			if (handler == null) {
				continue;
			}
			try {
				handler.accept((String) row[3]);
				// Only handlers that return normally are counted. A throwing handler does not stop
				// the rest of the batch.
				received++;
			} catch (Exception e) {
				core.errors().report(e, "sync handler " + row[2]);
			}
		}
		// Rows that follow the cursor without a gap pass it at once.
		while (seen.remove(lastId + 1) != null) {
			lastId++;
		}
	}

	private void purge() {
		if (!primary) {
			return;
		}
		long now = System.currentTimeMillis();
		// Only the primary server purges, at most once a minute, with the first purge a minute
		// after start. With keepMillis of 600 000, rows older than ten minutes are deleted.
		if (now - lastPurgeAt < 60_000) {
			return;
		}
		lastPurgeAt = now;
		Database db = core.database();
		db.update("DELETE FROM " + db.tSync + " WHERE ts < ?", now - keepMillis);
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean primary() {
		// With sync off, this server counts as primary and so runs the shared timers itself.
		return !enabled || primary;
	}

	public String serverId() {
		return serverId;
	}

	public long sent() {
		return sent;
	}

	public long received() {
		return received;
	}

	public long queued() {
		return outbox.size();
	}

	public long lastPollAt() {
		return lastPollAt;
	}

	public long pollMillis() {
		return pollMillis;
	}

	/**
	 * Joins the parts with vertical pipes. A pipe inside a part is replaced with a forward slash
	 * so the payload can be split apart again on the far side.
	 */
	public static String join(Object... parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) {
			if (text.length() > 0) {
				text.append('|');
			}
			// A null part becomes empty, so join("a|b", null, 3) gives "a/b||3".
			text.append(part == null ? "" : part.toString().replace('|', '/'));
		}
		return text.toString();
	}

	public static String[] split(String payload) {
		// The limit of -1 keeps trailing empty parts: "a||" splits into "a", "", "". A null
		// payload gives no parts.
		return payload == null ? new String[0] : payload.split("\\|", -1);
	}
}
