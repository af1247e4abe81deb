// Stand-in server host (not Paper API): a server with the plug-in from the class path, for tests.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** start() → join/run/tick → close(). Must be used from one thread (it becomes the main thread). */
public final class TestServer implements AutoCloseable {
    private final Server server;
    private final JavaPlugin plugin;

    private TestServer(Server server, JavaPlugin plugin) { this.server = server; this.plugin = plugin; }

    /**
     * Starts a server in the folder, adds the named placeholder plugins (e.g. "Vault", "PlaceholderAPI"), loads the
     * plug-in whose plugin.yml is on the current class path, enables it and fires the COMMANDS lifecycle event.
     */
    public static TestServer start(File folder, String... dependencies) throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return start(folder, loader != null ? loader : TestServer.class.getClassLoader(), dependencies);
    }

    /** Same, with the plug-in's plugin.yml and classes from the loader (e.g. one over the plug-in jar). */
    public static TestServer start(File folder, ClassLoader loader, String... dependencies) throws IOException, ReflectiveOperationException {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        File bstats = new File(server.getPluginsFolder(), "bStats/config.yml");
        if (!bstats.exists()) {
            // Metrics stay off: no network beyond localhost.
            bstats.getParentFile().mkdirs();
            Files.writeString(bstats.toPath(), "enabled: false\n");
        }
        for (String name : dependencies) PluginLoader.placeholder(server, name);
        JavaPlugin plugin = PluginLoader.load(server, loader);
        server.getPluginManager().enablePlugin(plugin);
        server.fireCommands();
        return new TestServer(server, plugin);
    }

    public Server server() { return server; }
    public JavaPlugin plugin() { return plugin; }
    public ConsoleCommandSender console() { return server.getConsoleSender(); }
    public Player join(String name) { return server.join(name); }
    public void quit(Player player) { server.quit(player); }
    public void tick(int ticks) { server.tick(ticks); }

    /** Runs "label args..." as the sender and returns the lines the sender was shown meanwhile. */
    public List<String> run(CommandSender sender, String line) {
        List<String> shown = shown(sender);
        int before = shown.size();
        server.dispatchCommand(sender, line);
        return new ArrayList<>(shown.subList(before, shown.size()));
    }

    /** Runs a line as the console. */
    public List<String> console(String line) { return run(server.getConsoleSender(), line); }

    /** The live list of lines the sender has been shown. */
    public static List<String> shown(CommandSender sender) {
        return sender instanceof Player p ? p.shown() : ((ConsoleCommandSender) sender).shown();
    }

    /** Lets the async work already due finish (time passes before a server stops), disables everything, detaches the server. */
    @Override public void close() {
        try {
            server.getAsyncScheduler().settle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.shutdown();
        Bukkit.setServer(null);
    }
}
