// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the current stand-in server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    /**
     * A second call replaces the server here, where Bukkit throws UnsupportedOperationException
     * once a server is already set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static String getIp() { return server.getIp(); }
    public static int getPort() { return server.getPort(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static boolean isGlobalTickThread() { return server.isPrimaryThread(); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return server.isPrimaryThread(); }
    public static boolean isOwnedByCurrentRegion(Location location) { return server.isPrimaryThread(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }

    public static Inventory createInventory(InventoryHolder holder, int size) { return server.createInventory(holder, size); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server.createInventory(holder, size, title); }
    public static PlayerProfile createProfile(String name) { return server.createProfile(name); }
}
