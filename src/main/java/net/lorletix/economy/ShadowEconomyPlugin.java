/*
 * Starts and stops the economy plugin on a Paper server. onEnable builds one EconomyCore and fills
 * it in a fixed order, because each stage reads what earlier stages set: config, licence, storage,
 * sync, in-memory data, modules, listeners and commands, optional bridges, the public service,
 * then the timers. If the database fails to open, the plugin disables itself before any of the
 * later stages run. onDisable returns held items, stops timers, modules and sync, then does a last
 * blocking save and closes the database. reloadEverything re-runs the config-driven part of
 * startup and reschedules the interest timer.
 */
package net.lorletix.economy;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.ShadowEconomyProvider;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.gui.MenuManager;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
import net.lorletix.economy.economy.InterestTask;
import net.lorletix.economy.integration.HologramBridge;
import net.lorletix.economy.integration.PlaceholderBridge;
import net.lorletix.economy.integration.RegionBridge;
import net.lorletix.economy.integration.SuiteBridge;
import net.lorletix.economy.integration.VaultBridge;
import net.lorletix.economy.license.LicenseService;
import net.lorletix.economy.license.command.LicenseCommand;
import net.lorletix.economy.listener.PlayerListener;
import net.lorletix.economy.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The ShadowEconomy entry point. Everything is assembled here and handed to {@link EconomyCore}. */
public final class ShadowEconomyPlugin extends JavaPlugin {

    /**
     * Null until onEnable runs; onDisable checks it to tell an enable that never started from one
     * that did.
     */
    private EconomyCore core;
    /**
     * Filled by Modules.enable and then by the licence command; the COMMANDS lifecycle handler
     * loops over it when Paper fires that event, not when the handler is registered.
     */
    private final List<ShadowCommand> commands = new ArrayList<>();
    private Metrics metrics;
    /**
     * Handle of the running interest timer, kept so scheduleInterest can cancel it before starting
     * a new one; it is null while interest is off or this server is a follower.
     */
    private ScheduledTask interestTask;

    @Override
    public void onEnable() {
        LicenseFile.ensure(getDataFolder(), "ShadowEconomy", "shadoweconomy", getLogger());
        // Start time for the startup duration that the banner shows and the core stores.
        long start = System.currentTimeMillis();

        core = new EconomyCore(this);

        // 1. Configuration first, because everything else depends on it.
        core.configs().load();
        // Problems are printed as they are taken, so this call and the later ones each show only
        // what was found since the previous print.
        printConfigProblems();
        ConfigFile main = core.configs().main();
        core.settings().load(main);
        core.messages().load();

        // 2. Licence.
        core.license(new LicenseService(core));
        core.license().start();

        // 3. Storage. Failing here stops the plugin from enabling.
        try {
            // The licence must already be running here, because its limits decide whether MySQL
            // may be used.
            core.database(new Database(this, main, core.license().limits().mysql()));
        } catch (Exception e) {
            printConfigProblems();
            getLogger().severe("Could not open the database: " + e.getMessage());
            getLogger().severe("ShadowEconomy will not enable. Nothing has been written.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // Opened only after storage, because the AUTO sync mode asks the database whether it uses
        // a local file.
        core.sync(openSyncBus());

        // 4. Load data into memory before any module enables.
        core.currencies().limit(core.license().limits().maxCurrencies());
        core.currencies().load(core.configs().get("currencies.yml"), core.settings().compactFrom());
        core.transactions().enabled(core.settings().logTrades());
        core.accounts().loadAll();
        core.baltop().refresh();

        // 5. Enable enabled modules, collecting commands along the way.
        Modules.enable(core, commands);
        SyncWiring.install(core);

        // 6. Listeners, commands, services.
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new MenuManager(core), this);
        pm.registerEvents(core.input(), this);
        pm.registerEvents(new PlayerListener(core), this);
        commands.add(new LicenseCommand(core));
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (ShadowCommand command : commands) {
                event.registrar().register(command.name(), command.descriptionText(), command.aliases(), command);
            }
        });

        // 7. Optional third-party bridges. A failure is logged instead of stopping the enable.
        try {
            core.holograms(new HologramBridge(core));
            // Display entities left over from an earlier run are removed at startup, and the count
            // is logged only when it is above zero.
            int strays = core.holograms().cleanupAll();
            if (strays > 0) getLogger().info("Removed " + strays + " leftover display entities.");
        } catch (Throwable t) {
            getLogger().warning("An optional integration failed to start: " + t);
        }
        try {
            core.regions(new RegionBridge(core));
            core.regions().detect();
        } catch (Throwable t) {
            getLogger().warning("An optional integration failed to start: " + t);
        }
        // Each try block stands alone, so a bridge that throws does not stop the other groups;
        // inside this group, a Suite failure also skips Vault and PlaceholderAPI setup.
        try {
            core.suite(new SuiteBridge(core));
            pm.registerEvents(core.suite(), this);
            core.suite().enable();
            core.vault(new VaultBridge(core));
            core.vault().enable();
            core.placeholderStatus(PlaceholderBridge.install(core));
        } catch (Throwable t) {
            getLogger().warning("An optional integration failed to start: " + t);
        }

        // 8. Expose the API, then kick off the timers.
        ShadowEconomyAPI api = new ShadowEconomyProvider(core);
        Bukkit.getServicesManager().register(ShadowEconomyAPI.class, api, this, ServicePriority.Normal);
        core.sync().start();
        startTasks();
        // Metrics stay on both when there is no main config and when the key is missing.
        boolean metricsOn = main == null || main.getBool("metrics.enabled", true);
        metrics = Metrics.create(this, metricsOn);
        // The tier is given as a supplier, so the chart value is read from the licence when
        // metrics asks for it, lower-cased with the root locale.
        metrics.chart("edition", () -> core.license().tier().name().toLowerCase(Locale.ROOT));
        metrics.start();
        printConfigProblems();

        core.configs().printLive(line -> getLogger().warning("Configuration problem: " + line));

        long took = System.currentTimeMillis() - start;
        core.startupMillis(took);
        banner(took);

        // Log the integrations again if they changed shortly after enable,
        // e.g. because a later-loading plugin registered a hook.
        final String recorded = integrationLine();
        core.scheduler().globalLater(() -> {
            String now = integrationLine();
            if (!now.equals(recorded)) getLogger().info("Integrations: " + now);
        }, 60);
    }

    private SyncBus openSyncBus() {
        String mode = core.settings().syncMode();
        // The mode is already upper case from Settings, so yes in the config becomes YES and turns
        // network sync on; any other value, such as AUTO or a typo, falls to default and turns it
        // on only when the database is not a local file.
        boolean realNetwork = switch (mode) {
            case "ON", "TRUE", "YES" -> true;
            case "OFF", "FALSE", "NO" -> false;
            default -> !core.database().usingLocalFile(); // AUTO
        };
        // Multi-server sync is a licensed feature.
        if (realNetwork) {
            // Even when requested, network sync stays off unless the licence grants the
            // Multi-server sync feature.
            realNetwork = core.license().feature("Multi-server sync", core.license().limits().network());
        }
        return new SyncBus(core, realNetwork, core.settings().syncPrimary(), serverId(),
                core.settings().syncPollMillis(), core.settings().syncKeepMillis());
    }

    private String serverId() {
        String configured = core.settings().syncServerId();
        // An id set in the config, other than auto, is kept from its start: a 60-character id
        // keeps its first 48 characters.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("auto")) {
            return configured.length() > 48 ? configured.substring(0, 48) : configured;
        }
        String host;
        try {
            // The host name lookup can fail; the plain fallback still gets the port appended
            // below.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "server";
        }
        // Include the port so two servers on the same host still get distinct ids.
        String id = host + "-" + Bukkit.getPort();
        // Trimming keeps the last 48 characters so the port suffix survives; host mc on port 25565
        // gives mc-25565.
        return id.length() > 48 ? id.substring(id.length() - 48) : id;
    }

    private String integrationLine() {
        return "Vault=" + (core.vault() == null ? "off" : core.vault().status())
                + " | Suite=" + (core.suite() == null ? "off" : core.suite().status())
                + " | Regions=" + (core.regions() == null ? "off" : core.regions().modeName());
    }

    private void startTasks() {
        // Intervals below 2000 ms are raised to 2000: a configured 500 becomes 2000, while 20000
        // stays 20000.
        long flushEvery = Math.max(2000, core.settings().flushIntervalMillis());
        core.scheduler().asyncTimer(() -> {
            try {
                // Accounts flush before transactions in each run; an exception is caught and
                // reported, so it does not escape the task body.
                core.accounts().flush();
                core.transactions().flush();
            } catch (Exception e) {
                core.errors().report(e, "storage flush");
            }
        }, flushEvery, flushEvery);

        // The baltop refresh interval has a 30-second floor.
        long baltopEvery = Math.max(30_000, core.settings().baltopRefreshMillis());
        core.scheduler().asyncTimer(() -> {
            try {
                core.baltop().refresh();
            } catch (Exception e) {
                core.errors().report(e, "baltop refresh");
            }
        }, baltopEvery, baltopEvery);

        scheduleInterest();

        // Spinning runs only when a chest shop or district module exists and the hologram bridge
        // started; the first run comes after 40, then repeats every spinTicks from the bridge.
        if ((core.chestShops() != null || core.district() != null) && core.holograms() != null) {
            core.scheduler().globalTimer(() -> {
                try {
                    core.holograms().spin();
                } catch (Exception e) {
                    core.errors().report(e, "hologram spin");
                }
            }, 40L, core.holograms().spinTicks());
        }
        Modules.startTasks(core);
    }

    /**
     * The interest task is its own job so that changing the interval can stop the old one.
     * While syncing, only the primary server pays out.
     */
    private void scheduleInterest() {
        // Cancelling first means a reload never leaves two interest timers running.
        if (interestTask != null) {
            interestTask.cancel();
            interestTask = null;
        }
        // Returns with no task when interest is off or this server is a sync follower, so
        // followers never pay interest.
        if (!core.settings().interestEnabled() || !core.sync().primary()) return;
        // One-minute floor: a configured 10 seconds becomes 60000 ms.
        long every = Math.max(60_000L, core.settings().interestIntervalMillis());
        interestTask = core.scheduler().asyncTimer(() -> {
            try {
                new InterestTask(core).run();
            } catch (Exception e) {
                core.errors().report(e, "interest");
            }
        }, every, every);
    }

    @Override
    public void onDisable() {
        if (core == null) return; // enable never got far enough to create the core
        if (metrics != null) metrics.stop();

        // Items held by an open screen go back while the database can still be written.
        try {
            // A failure here is only logged, so shutdown still goes on to unregister services and
            // save balances.
            core.settleAllCustody();
        } catch (Exception e) {
            getLogger().warning("Could not return the items held by open screens: " + e.getMessage());
        }
        // Removes every service this plugin registered, including the API provider from enable.
        Bukkit.getServicesManager().unregisterAll(this);
        if (core.vault() != null) core.vault().disable();
        if (core.suite() != null) core.suite().disable();
        // Timers are cancelled before modules shut down and before the final save, so no periodic
        // flush or interest run can overlap that save.
        core.scheduler().cancelAll();
        Modules.disable(core);
        // Sync stops before the final flush, so nothing writes after the last save.
        if (core.sync() != null) core.sync().shutdown();
        // Last flush, blocking: a restart must not lose the final balance changes.
        try {
            // Accounts use the blocking flush, while transactions use the same flush as the timer.
            core.accounts().flushBlocking();
            core.transactions().flush();
        } catch (Exception e) {
            getLogger().severe("Could not save on shutdown: " + e.getMessage());
        }
        // Closed last, after both flushes have run.
        if (core.database() != null) core.database().close();
        getLogger().info("ShadowEconomy stopped cleanly.");
    }

    /**
     * Called only at the end of an enable that succeeded, when the database, sync bus and licence
     * are all set.
     */
    private void banner(long took) {
        getLogger().info("+-- ShadowEconomy " + getPluginMeta().getVersion() + " -------------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage    " + core.database().description()
                + (core.sync().enabled()
                    ? " | sync '" + core.sync().serverId() + "'"
                        + (core.sync().primary() ? " (primary)" : " (follower)")
                    : ""));
        getLogger().info("|  Wallets    " + core.accounts().size()
                + " | currencies: " + core.currencies().size()
                + " (default " + core.currencies().defaultId() + ")");
        getLogger().info("|  Modules    " + Modules.describe(core));
        getLogger().info("|  Vault      " + (core.vault() == null ? "off" : core.vault().status()));
        getLogger().info("|  Suite      " + (core.suite() == null ? "off" : core.suite().status()));
        getLogger().info("|  Regions    " + (core.regions() == null ? "off" : core.regions().status()));
        getLogger().info("|  Papi       " + core.placeholderStatus());
        getLogger().info("|  Languages  " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Licence    " + core.license().tier().name()
                + " (" + core.license().state().name() + ")");
        getLogger().info("|  Startup    " + took + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /**
     * takeUnprinted hands over only problems not yet shown, so repeated calls do not repeat lines;
     * when there are none, nothing is printed.
     */
    private void printConfigProblems() {
        List<String> problems = core.configs().takeUnprinted();
        if (problems.isEmpty()) return;
        getLogger().warning("Configuration problems found (" + problems.size() + "):");
        for (String problem : problems) getLogger().warning("  " + problem);
    }

    /** Full reload of config, messages, currencies and modules. */
    public void reloadEverything() {
        // The database, sync bus, licence and listeners stay as they are, the currency cap from
        // enable is not set again, and the flush and baltop timers keep the intervals they started
        // with.
        core.configs().load();
        core.settings().load(core.configs().main());
        core.messages().load();
        core.currencies().load(core.configs().get("currencies.yml"), core.settings().compactFrom());
        core.transactions().enabled(core.settings().logTrades());
        Modules.reload(core);
        core.baltop().refresh();
        scheduleInterest(); // an edited interval must actually apply
    }

    /**
     * Null until onEnable has created the core.
     */
    public EconomyCore core() { return core; }
}
