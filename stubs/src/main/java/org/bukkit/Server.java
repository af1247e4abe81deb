// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The whole stand-in server state. The thread that creates it is the main thread. */
public class Server {
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public Player getPlayer() { return null; }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Thread main = Thread.currentThread();
    private final File folder;
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final PluginManager plugins = new PluginManager(this);
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Commands commands = new Commands();
    private final GlobalRegionScheduler global = new GlobalRegionScheduler();
    private final RegionScheduler region = new RegionScheduler(global);
    private final AsyncScheduler async = new AsyncScheduler();
    private final BukkitScheduler scheduler = (plugin, task) -> global.run(plugin, t -> task.run());
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public Server(File folder) {
        this.folder = folder;
        worlds.put("world", new World("world"));
    }

    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public String getName() { return "Paper"; }
    public String getVersion() { return "1.21.8-standin (MC: 1.21.8)"; }
    public String getMinecraftVersion() { return "1.21.8"; }
    /**
     * Always false in this stub, so players get offline UUIDs; Paper reads online-mode from
     * server.properties, which defaults to true.
     */
    public boolean getOnlineMode() { return false; }
    public String getIp() { return ""; }
    public int getPort() { return 25565; }
    /**
     * Fixed at 20 here; Paper reads max-players from server.properties, whose default is 20.
     */
    public int getMaxPlayers() { return 20; }
    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    public PluginManager getPluginManager() { return plugins; }
    public ServicesManager getServicesManager() { return services; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return global; }
    public RegionScheduler getRegionScheduler() { return region; }
    public AsyncScheduler getAsyncScheduler() { return async; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Commands getCommands() { return commands; }

    // ---- worlds and entities
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    // ---- players
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Exact name first, else the online player whose name starts with it (shortest wins). */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        return p != null ? p : known.getOrDefault(id, new Offline(id, null));
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (OfflinePlayer o : known.values()) if (o.getName().equalsIgnoreCase(name)) return o;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new Offline(offlineId(name), name);
    }

    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** Joins a player at the spawn of "world" and fires PlayerJoinEvent. */
    public Player join(String name) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) throw new IllegalStateException(name + " is already online");
        Player player = new Player(this, name, id, getWorld("world").getSpawnLocation());
        online.put(id, player);
        known.put(id, new Offline(id, name));
        player.getWorld().track(player, true);
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the player's inventory, fires PlayerQuitEvent and removes the player. */
    public void quit(Player player) {
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.remove();
    }

    // ---- commands, inventories, profiles
    /** Fires LifecycleEvents.COMMANDS for every enabled plugin (call after enabling). */
    public void fireCommands() {
        for (Plugin p : plugins.getPlugins()) {
            if (p instanceof JavaPlugin jp && p.isEnabled()) jp.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>(commands));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String line) { return commands.dispatch(sender, line); }

    public Inventory createInventory(InventoryHolder holder, int size) { return new StandInInventory(holder, size, null); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new StandInInventory(holder, size, title); }
    public PlayerProfile createProfile(String name) { return new PlayerProfile(offlineId(name), name); }

    // ---- PlaceholderAPI stand-in registry
    public boolean registerExpansion(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** Fills %identifier_params% from the registered expansions; unknown ones stay as they are. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    // ---- time
    public void tick() { global.tick(); }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** As Paper stops: disables plugins (last loaded first) while players are online, then quits them and stops the async executor. */
    public void shutdown() {
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) plugins.disablePlugin(all[i]);
        for (Player p : getOnlinePlayers()) quit(p);
        async.shutdown();
    }
}
