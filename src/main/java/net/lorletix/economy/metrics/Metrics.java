package net.lorletix.economy.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * Thin wrapper over bStats hiding the shaded library behind a stable internal API.
 *
 * <p>Metrics only start when wanted by the caller and the service id is positive;
 * any failure while starting leaves the plugin running with metrics off.
 */
public final class Metrics {

    /** The bStats service id for this plugin. */
    public static final int SERVICE_ID = 34308;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();
    /**
     * This is volatile because running() reads it without the lock.
     */
    private volatile org.bstats.bukkit.Metrics official;

    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /** Built with {@link #SERVICE_ID}; a non-positive service id always disables. */
    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /** Starts only when the operator asked for it AND a service id was obtained. */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        return wantedByOurConfig && serviceId > 0;
    }

    /** Registers a simple pie chart whose value is read on each submission. Call before {@link #start()}. */
    public Metrics chart(String id, Supplier<String> value) {
        // A repeated id replaces the earlier supplier. Charts added after start() are never
        // attached, because start() reads this map only once.
        simpleCharts.put(id, value);
        return this;
    }

    public boolean enabled() { return enabled; }

    public boolean running() { return official != null; }

    /** Starts the worker when enabled. Never throws: a broken service degrades to no metrics, not a dead plugin. */
    public synchronized void start() {
        // A second start() while running does nothing.
        if (!enabled || official != null) {
            return;
        }
        try {
            org.bstats.bukkit.Metrics library =
                    new org.bstats.bukkit.Metrics(plugin, serviceId);
            for (Map.Entry<String, Supplier<String>> chart : simpleCharts.entrySet()) {
                Supplier<String> value = chart.getValue();
                library.addCustomChart(new SimplePie(chart.getKey(), value::get));
            }
            // This is assigned only after every chart is attached. If anything fails, official
            // stays null and start() can be tried again.
            official = library;
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Shuts the worker down if it is running. Idempotent. */
    public synchronized void stop() {
        org.bstats.bukkit.Metrics library = official;
        // The field is cleared before shutdown so running() turns false even if shutdown throws. A
        // second stop() then returns early.
        official = null;
        if (library == null) {
            return;
        }
        try {
            library.shutdown();
        } catch (RuntimeException ignored) {
            // Shutdown failures are not reported.
        }
    }
}
