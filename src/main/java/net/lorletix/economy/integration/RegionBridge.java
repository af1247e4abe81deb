/*
 * Decides which external region plugin answers build questions and forwards those questions to it
 * by reflection. detect() reads the configured mode and resets all state. Under AUTO it tries
 * ShadowRegions before WorldGuard and keeps only the first that attaches. The attach methods cache
 * the provider object and the Method handles that canBuild, regionsAt and isMember invoke later.
 * Each query checks both the mode and the cached object, so a call made before detect() or after a
 * failed attach gets the INTERNAL answer.
 */
package net.lorletix.economy.integration;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Asks an installed region system (ShadowRegions or WorldGuard) whether a player may build
 * at a location. Without one, the mode is INTERNAL and the plots protect themselves.
 */
public final class RegionBridge {

    /**
     * INTERNAL is both the setting that can be chosen in config and the fallback when no region
     * plugin attaches.
     */
    public enum Mode { SHADOWREGIONS, WORLDGUARD, INTERNAL }

    private final EconomyCore core;
    /**
     * Starts as INTERNAL, so queries made before detect() ask no external system.
     */
    private Mode mode = Mode.INTERNAL;

    // ShadowRegions - obtained cast-free from the bukkit services manager
    private Object shadowProvider;
    /**
     * The handles are resolved once from the service contract and reused on every query. They are
     * only invoked while shadowProvider is non-null.
     */
    private Method shadowCanBuild;
    private Method shadowRegionsAt;
    private Method shadowIsMember;

    // WorldGuard - reflection too, WorldGuard is not a compile dependency for us
    private Object worldGuardQuery;
    private Object worldGuardPlatform;

    public RegionBridge(EconomyCore core) {
        this.core = core;
    }

    /** Detects the region mode from config: the value determines the preference. */
    public void detect() {
        // The value is compared case-sensitively against INTERNAL, AUTO, SHADOWREGIONS and
        // WORLDGUARD. Any other value attaches nothing and leaves INTERNAL in place.
        String wanted = core.settings().regionMode();
        // Clearing first matters when detect() re-runs after a plugin unloads: otherwise queries
        // would keep invoking a provider that is gone.
        shadowProvider = null;
        worldGuardQuery = null;
        mode = Mode.INTERNAL;
        if (wanted.equals("INTERNAL")) return;

        if ((wanted.equals("AUTO") || wanted.equals("SHADOWREGIONS"))
                && attachShadowRegions()) {
            mode = Mode.SHADOWREGIONS;
            return;
        }
        // Under AUTO this runs only when ShadowRegions did not attach. With SHADOWREGIONS
        // configured, WorldGuard is never tried.
        if ((wanted.equals("AUTO") || wanted.equals("WORLDGUARD"))
                && attachWorldGuard()) {
            mode = Mode.WORLDGUARD;
        }
    }

    private boolean attachShadowRegions() {
        // A plugin that is present but disabled counts as absent.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        if (plugin == null || !plugin.isEnabled()) return false;
        try {
            // The contract is loaded through the plugin's own class loader and not initialized, so
            // the Class object is the same one the provider was registered under.
            Class<?> contract = Class.forName(
                    "net.lorletix.regions.api.RegionProvider", false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(contract);
            // A plugin that is enabled but has not registered its provider yet yields false; a
            // later detect() can still attach it.
            if (registration == null || registration.getProvider() == null) return false;
            shadowProvider = registration.getProvider();
            shadowCanBuild = contract.getMethod("canBuild", Player.class, Location.class);
            shadowRegionsAt = contract.getMethod("regionsAt", Location.class);
            shadowIsMember = contract.getMethod("isMember", Player.class, Location.class);
            return true;
        } catch (Throwable e) {
            // Clears the provider so that a lookup failing partway leaves nothing that the queries
            // would invoke.
            shadowProvider = null;
            return false;
        }
    }

    private boolean attachWorldGuard() {
        // Only presence is checked here; unlike ShadowRegions, the enabled state is not.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) return false;
        try {
            // Walks WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery(). The
            // resulting query is cached and reused for every build check.
            Class<?> wg = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = wg.getMethod("getInstance").invoke(null);
            Object platform = wg.getMethod("getPlatform").invoke(instance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            worldGuardQuery = container.getClass().getMethod("createQuery").invoke(container);
            worldGuardPlatform = platform;
            // A null query counts as a failed attach.
            return worldGuardQuery != null;
        } catch (Throwable e) {
            worldGuardQuery = null;
            return false;
        }
    }

    /**
     * Can the player build here at all? A "no" only comes from the attached region system.
     * 'shadoweconomy.admin' steps over it.
     */
    public boolean canBuild(Player player, Location location) {
        // Null input is denied before the admin check, so even an admin gets false.
        if (player == null || location == null) return false;
        if (player.hasPermission("shadoweconomy.admin")) return true;
        try {
            if (mode == Mode.SHADOWREGIONS && shadowProvider != null) {
                Object result = shadowCanBuild.invoke(shadowProvider, player, location);
                // Only an explicit Boolean.FALSE denies. A null or non-Boolean result allows
                // building.
                return !Boolean.FALSE.equals(result);
            }
            if (mode == Mode.WORLDGUARD && worldGuardQuery != null) {
                return worldGuardCanBuild(player, location);
            }
            return true; // INTERNAL: no external region system to ask
        } catch (Throwable e) {
            core.errors().report(e, "region-bridge");
            return true; // a failing region system does not block
        }
    }

    /**
     * Converts the Bukkit location and player into WorldEdit and WorldGuard types, then calls
     * query.testState(location, player, BUILD). All of these lookups are repeated on every call.
     */
    private boolean worldGuardCanBuild(Player player, Location location) throws Exception {
        Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
        Object weLocation = adapter.getMethod("adapt", Location.class).invoke(null, location);
        Class<?> wgBukkit = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
        Object wgPlugin = wgBukkit.getMethod("inst").invoke(null);
        Object localPlayer = wgBukkit.getMethod("wrapPlayer", Player.class).invoke(wgPlugin, player);

        Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
        Object buildFlag = flagsClass.getField("BUILD").get(null);
        Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
        // testState takes StateFlag varargs, which reflection sees as a StateFlag[] parameter. The
        // array therefore needs exactly that component type for getMethod to match it.
        Object flagArray = Array.newInstance(stateFlagClass, 1);
        Array.set(flagArray, 0, buildFlag);
        Class<?> associableClass = Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable");
        Class<?> locationClass = Class.forName("com.sk89q.worldedit.util.Location");
        Method testState = worldGuardQuery.getClass().getMethod(
                "testState", locationClass, associableClass, flagArray.getClass());
        Object result = testState.invoke(worldGuardQuery, weLocation, localPlayer, flagArray);
        return !Boolean.FALSE.equals(result);
    }

    /** The regions at this location (from ShadowRegions); empty in any other mode. */
    public List<String> regionsAt(Location location) {
        // A reflection failure or a non-List result both fall through to an immutable empty list.
        try {
            if (mode == Mode.SHADOWREGIONS && shadowProvider != null) {
                Object result = shadowRegionsAt.invoke(shadowProvider, location);
                if (result instanceof List<?>) return (List<String>) result;
            }
        } catch (Throwable ignored) {
        }
        return List.of();
    }

    /** Is the player a member of the region at this location in ShadowRegions? */
    public boolean isMember(Player player, Location location) {
        try {
            if (mode == Mode.SHADOWREGIONS && shadowProvider != null) {
                // Only Boolean.TRUE counts as membership, so null or a failure means false.
                // canBuild, by contrast, defaults to allow.
                return Boolean.TRUE.equals(shadowIsMember.invoke(shadowProvider, player, location));
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public Mode mode() {
        return mode;
    }

    /** Console status line. */
    public String status() {
        // The INTERNAL text tells a config choice apart from a fallback. For example, AUTO with no
        // region plugin gives the plain text without "(chosen in config)".
        return switch (mode) {
            case SHADOWREGIONS -> "ShadowRegions - its protections cover the shops too";
            case WORLDGUARD -> "WorldGuard - its protections cover the shops too";
            case INTERNAL -> "internal - the plots protect themselves"
                    + (core.settings().regionMode().equals("INTERNAL") ? " (chosen in config)" : "");
        };
    }

    /** Lang key with the same content as the console status. */
    public String statusKey() {
        return switch (mode) {
            case SHADOWREGIONS -> "eco.status-values.regions-shadowregions";
            case WORLDGUARD -> "eco.status-values.regions-worldguard";
            case INTERNAL -> core.settings().regionMode().equals("INTERNAL")
                    ? "eco.status-values.regions-internal-chosen"
                    : "eco.status-values.regions-internal";
        };
    }

    public String modeName() {
        // For example, WORLDGUARD becomes "worldguard".
        return mode.name().toLowerCase(Locale.ROOT);
    }
}
