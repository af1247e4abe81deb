/*
 * Makes this economy reachable from the hub plugin without linking against its API. attach() loads
 * the hub's EconomyProvider interface through the hub's class loader, wraps a ProviderHandler in a
 * dynamic proxy and registers it as a Bukkit service. announceToHub then builds and announces a
 * PluginInfo by reflection. Every call on the proxy lands in ProviderHandler, which forwards it to
 * the core economy and converts the results back into hub types through toResult and toHold. Those
 * converters rely on hubLoader, which attach() sets. The plugin enable and disable handlers re-run
 * attach, Vault registration and region detection as other plugins come and go.
 */
package net.lorletix.economy.integration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.Hold;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The suite integration with ShadowEssentials, without a compile dependency. Two channels:
 *
 * 1) ECONOMY PROVIDER. A dynamic proxy implements the
 *    "net.lorletix.essentials.api.economy.EconomyProvider" contract with the class loader of the
 *    running ShadowEssentials and is registered in the services manager with ServicePriority.Highest.
 *    If ShadowEssentials is absent, nothing is registered.
 *
 * 2) SUITE REGISTRY. A PluginInfo built through reflection is announced to the hub's suite registry.
 */
public final class SuiteBridge implements Listener {

    /** Known suite modules, listed by installed(). */
    private static final String[] SUITE = {
            "ShadowEssentials", "ShadowEconomy", "ShadowPermissions", "ShadowRegions",
            "ShadowCrazyChest", "ShadowSkyBlock", "ShadowControl", "ShadowCommand",
            "ShadowBattlePass", "ShadowGames"
    };

    /**
     * These are binary names resolved in the hub's class loader; '$' marks a nested class.
     */
    private static final String PROVIDER = "net.lorletix.essentials.api.economy.EconomyProvider";
    private static final String RESULT = "net.lorletix.essentials.api.economy.EconomyResult";
    private static final String HOLD = "net.lorletix.essentials.api.economy.EconomyHold";
    private static final String INFO = "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";

    private final EconomyCore core;
    private Class<?> providerClass;
    private Object proxy;
    /**
     * Set by attach() and shared by announceToHub, toResult and toHold, so hub types are always
     * loaded from the loader of the hub instance that was attached.
     */
    private ClassLoader hubLoader;
    /**
     * Prevents a second announcement to the same hub. It is reset when the hub unloads, so a
     * reloaded hub gets announced again.
     */
    private boolean announced;

    private String status = "absent";
    /** Lang key with the same content as the console status. */
    private String statusKey = "eco.status-values.absent";
    /**
     * Placeholder name and value pairs for the lang key, for example "error" followed by an
     * exception's simple name.
     */
    private Object[] statusArgs = new Object[0];

    public SuiteBridge(EconomyCore core) {
        this.core = core;
    }

    /** Sets the console status together with its lang key and arguments. */
    private void status(String console, String key, Object... args) {
        status = console;
        statusKey = key;
        statusArgs = args;
    }

    public void enable() {
        // This config check exists only here; onPluginEnable calls attach() directly.
        if (!core.settings().suite()) {
            status("off in config", "eco.status-values.off-in-config");
            return;
        }
        attach();
    }

    public void disable() {
        // There is nothing to unregister when attach() never produced a proxy.
        if (proxy == null || providerClass == null) return;
        try {
            Bukkit.getServicesManager().unregister(providerClass, proxy);
        } catch (Throwable ignored) {
        }
        // Clearing the proxy lets a later attach() register again, because attach() returns early
        // while a proxy exists.
        proxy = null;
    }

    public void attach() {
        // Makes repeated calls, such as from the enable event, harmless once registered.
        if (proxy != null) return;
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (hub == null || !hub.isEnabled()) {
            status("ShadowEssentials absent - the suite uses Vault, if present",
                    "eco.status-values.suite-no-hub");
            return;
        }
        try {
            hubLoader = hub.getClass().getClassLoader();
            providerClass = Class.forName(PROVIDER, false, hubLoader);
            // The proxy is defined in the hub's loader so that the hub can cast it to its own
            // EconomyProvider. Every call on it goes to a single ProviderHandler.
            proxy = Proxy.newProxyInstance(hubLoader, new Class[]{providerClass}, new ProviderHandler());
            // The raw cast lets register() accept a Class known only at runtime, paired with a
            // proxy typed as Object.
            Bukkit.getServicesManager().register((Class<Object>) providerClass, proxy, core.plugin(), ServicePriority.Highest);
            status("registered as the EconomyProvider of the suite",
                    "eco.status-values.suite-registered");
            core.logger().info("Suite: registered as the EconomyProvider of ShadowEssentials.");
        } catch (Throwable e) {
            status("hook failed: " + e.getClass().getSimpleName(),
                    "eco.status-values.suite-failed", "error", e.getClass().getSimpleName());
            core.logger().warning("Suite: could not register the EconomyProvider (" + e + ")");
            proxy = null;
        }
        // The announcement is attempted even when registration failed. In that case publishing is
        // skipped because proxy is null.
        announceToHub(hub);
    }

    /** SuiteRegistry.announce(PluginInfo) - failure is non-fatal. */
    private void announceToHub(Plugin hub) {
        if (announced || hub == null) return;
        try {
            // Reaches the registry through hub.core().suite().
            Object hubCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = hubCore.getClass().getMethod("suite").invoke(hubCore);
            Class<?> infoClass = Class.forName(INFO, false, hubLoader);
            // Each builder call's return value is kept. builderClass is taken from the first
            // builder, so every later method is looked up on that class.
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadoweconomy");
            Class<?> builderClass = builder.getClass();
            builder = builderClass.getMethod("displayName", String.class).invoke(builder, "ShadowEconomy");
            builder = builderClass.getMethod("version", String.class).invoke(builder, core.version());
            builder = builderClass.getMethod("apiVersion", int.class).invoke(builder, 1);
            if (providerClass != null) {
                // provides(Class<?>...) - the Class[] must be passed as a single argument,
                // otherwise invoke() unpacks it as individual arguments.
                builder = builderClass.getMethod("provides", Class[].class)
                        .invoke(builder, (Object) new Class[]{providerClass});
            }
            Object info = builderClass.getMethod("build").invoke(builder);
            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);
            // Publishing through ShadowEssentials is best-effort: the hub core may lack #publish.
            if (providerClass != null && proxy != null) {
                try {
                    Method publish = hubCore.getClass().getMethod("publish", Class.class, Object.class);
                    publish.invoke(hubCore, providerClass, proxy);
                } catch (NoSuchMethodException ignored) {
                }
            }
            announced = true;
            core.logger().info("Suite: announced to ShadowEssentials.");
        } catch (Throwable e) {
            // announced stays false here. A retry happens only on a later attach() that gets past
            // its early return, which means only while proxy is null.
            core.logger().fine("Suite: announcement to the hub failed (" + e.getClass().getSimpleName() + ").");
        }
    }

    /**
     * The EconomyProvider itself. One handler serves 'id', 'available', 'balance',
     * 'cachedBalance', 'withdraw', 'deposit', 'hold', 'defaultCurrency' and 'format'. Results
     * are built as the hub's 'EconomyResult' variants and holds as 'EconomyHold' proxies,
     * loaded from the hub's class loader.
     */
    private final class ProviderHandler implements InvocationHandler {
        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            // Dispatch is by method name, plus parameter count for the economy methods. Anything
            // unmatched returns null.
            String name = method.getName();
            int count = method.getParameterCount();
            switch (name) {
                case "id" -> { return "shadoweconomy"; }
                case "toString" -> { return "ShadowEconomy EconomyProvider"; }
                // Object methods use identity, so the proxy behaves consistently as a service
                // registration key.
                case "hashCode" -> { return System.identityHashCode(self); }
                case "equals" -> { return self == args[0]; }
                // The provider reports itself available exactly when a database exists.
                case "available" -> { return core.database() != null; }
                case "defaultCurrency" -> { return core.currencies().defaultId(); }
                default -> { /* handled below */ }
            }
            if (name.equals("balance") && count == 2) {
                // The balance is computed synchronously on the calling thread and returned as an
                // already-completed future.
                BigDecimal value = core.economy().balance(owner(args[0]), currency(args[1]).id());
                return CompletableFuture.completedFuture(value);
            }
            if (name.equals("cachedBalance") && count == 2) {
                // Reads the same balance as balance() and wraps it in Optional.of, with no
                // separate cache.
                return Optional.of(core.economy()
                        .balance(owner(args[0]), currency(args[1]).id()));
            }
            // The argument order is owner, currency id, amount, reason. The amount must be a
            // BigDecimal or the cast throws.
            if (name.equals("withdraw") && count == 4) {
                TxResult result = core.economy().withdraw(owner(args[0]), currency(args[1]).id(),
                        (BigDecimal) args[2], TxType.WITHDRAW, reason(args[3]));
                return CompletableFuture.completedFuture(toResult(result));
            }
            if (name.equals("deposit") && count == 4) {
                TxResult result = core.economy().deposit(owner(args[0]), currency(args[1]).id(),
                        (BigDecimal) args[2], TxType.DEPOSIT, reason(args[3]));
                return CompletableFuture.completedFuture(toResult(result));
            }
            if (name.equals("hold") && count == 3) {
                Hold hold = core.economy().hold(owner(args[0]), currency(args[1]).id(),
                        (BigDecimal) args[2]);
                return CompletableFuture.completedFuture(toHold(hold));
            }
            if (name.equals("format") && count == 3) {
                // A missing or non-Locale third argument falls back to the JVM default locale.
                Locale locale = args[2] instanceof Locale l ? l : Locale.getDefault();
                return currency(args[1]).format((BigDecimal) args[0], locale);
            }
            return null;
        }
    }

    private String owner(Object uuid) {
        // A UUID becomes its canonical string and any other object its String.valueOf form, so
        // null becomes "null".
        return uuid instanceof UUID id ? id.toString() : String.valueOf(uuid);
    }

    private Currency currency(Object id) {
        // A null id is passed on as null for the currency registry to resolve.
        return core.currencies().get(id == null ? null : String.valueOf(id));
    }

    private String reason(Object reason) {
        // A null reason is recorded as "suite".
        return reason == null ? "suite" : String.valueOf(reason);
    }

    /** Our TxResult -> the hub's EconomyResult variant, loaded from the hub's class loader. */
    private Object toResult(TxResult result) throws Exception {
        // OK maps to Success(newBalance, transaction id) and INSUFFICIENT to
        // InsufficientFunds(missing). Every other status maps to Error. The constructors are
        // looked up again on each call.
        return switch (result.status()) {
            case OK -> {
                Class<?> success = Class.forName(RESULT + "$Success", false, hubLoader);
                yield success.getConstructor(BigDecimal.class, long.class)
                        .newInstance(result.newBalance(), result.id());
            }
            case INSUFFICIENT -> {
                Class<?> insufficient = Class.forName(RESULT + "$InsufficientFunds", false, hubLoader);
                yield insufficient.getConstructor(BigDecimal.class).newInstance(result.missing());
            }
            default -> {
                Class<?> error = Class.forName(RESULT + "$Error", false, hubLoader);
                // With no error text, the status enum's constant name becomes the message.
                String message = result.error() == null ? result.status().name() : result.error();
                yield error.getConstructor(String.class).newInstance(message);
            }
        };
    }

    /** Our Hold -> a proxy implementing the hub's 'EconomyHold'. */
    private Object toHold(Hold hold) throws Exception {
        Class<?> holdClass = Class.forName(HOLD, false, hubLoader);
        // The lambda captures this one Hold, so every method on the returned proxy acts on it.
        return Proxy.newProxyInstance(hubLoader, new Class[]{holdClass}, (self, method, args) -> {
            String name = method.getName();
            return switch (name) {
                case "isSuccess" -> hold.ok();
                // A successful hold reports its amount; a failed one reports the shortfall
                // instead.
                case "amount" -> hold.ok() ? hold.amount() : hold.missing();
                // Commits as a WITHDRAW. The reason is the first argument, or "suite" when there
                // is none.
                case "commit" -> CompletableFuture.completedFuture(
                        toResult(hold.commit(TxType.WITHDRAW,
                                args == null || args.length == 0 ? "suite" : String.valueOf(args[0]))));
                case "release" -> {
                    hold.release();
                    yield CompletableFuture.completedFuture(null);
                }
                case "toString" -> "ShadowEconomy hold " + hold.amount();
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> null;
            };
        });
    }

    public boolean attached() {
        return proxy != null;
    }

    public String status() {
        return status;
    }

    public String statusKey() {
        return statusKey;
    }

    public Object[] statusArgs() {
        return statusArgs;
    }

    /**
     * The suite's installed modules: the known list plus every other Shadow-named
     * plugin. Value: running.
     */
    public Map<String, Boolean> installed() {
        // LinkedHashMap keeps the SUITE order first, followed by other modules in the order the
        // plugin manager lists them.
        Map<String, Boolean> modules = new LinkedHashMap<>();
        for (String name : SUITE) {
            // This plugin itself is never listed.
            if (name.equals("ShadowEconomy")) continue;
            modules.put(name, running(Bukkit.getPluginManager().getPlugin(name)));
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String name = plugin.getName();
            if (name.startsWith("Shadow") && !name.equals("ShadowEconomy")) {
                // putIfAbsent keeps the value already computed for modules that are in SUITE.
                modules.putIfAbsent(name, running(plugin));
            }
        }
        return modules;
    }

    /** Plugins that only count as running once they have registered a service. */
    private static final Set<String> LICENSED = Set.of(
            "ShadowSpawners", "ShadowMinions", "ShadowLogin", "ShadowBlocker",
            "ShadowGames", "ShadowCustomizer", "ShadowBattlePass",
            "ShadowOneBlock", "ShadowAcidIsland");

    /**
     * An enabled plugin counts as running unless it is in LICENSED. For example, ShadowGames
     * enabled but with no registered service counts as not running.
     */
    private static boolean running(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) return false;
        if (!LICENSED.contains(plugin.getName())) return true;
        // Licensed: running means it registered a service
        return !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    /** ShadowEssentials or Vault started later than us: attach now. */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // The event fires for every plugin, so only the names below trigger work. Region detection
        // runs on every event.
        String name = event.getPlugin().getName();
        if (name.equals("ShadowEssentials")) {
            attach();
            // Holograms re-detect the hub once it is present.
            if (core.holograms() != null) core.holograms().detectHub();
        }
        else if (name.equals("Vault") && core.vault() != null && !core.vault().registered()) {
            // Vault started later than us: register with it now
            core.vault().enable();
        }
        // a region provider may have arrived: detect again
        if (core.regions() != null) core.regions().detect();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("ShadowEssentials")) {
            disable();
            // providerClass came from the unloaded hub's loader, so it is dropped. announced is
            // reset so that the next hub gets a fresh announcement.
            providerClass = null;
            announced = false;
            status("ShadowEssentials unloaded", "eco.status-values.suite-unloaded");
            if (core.holograms() != null) core.holograms().forgetHub();
        }
        // a region provider may have left: detect again
        if (core.regions() != null) core.regions().detect();
    }
}
