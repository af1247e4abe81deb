// Stand-in server host (not Paper API): runs the plug-in jar with a console that plays the server's and the players' part.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * java standin.Host plugin.jar [--license port] [--with ...], run in the server folder. The main thread ticks 20 times a second
 * and runs one console line per tick; handle(line) runs a line and returns what it printed.
 */
public final class Host implements AutoCloseable {
    private static final String HELP = """
            run <who> <command...>          run a command as a player or as console (who = console); a line "/command..." runs as console
            tab <who> <partial line>        the command's completions (a trailing space starts the next argument)
            join <name>                     a player joins
            quit <name>                     a player quits
            op <name> [off]                 give or take op
            perm <name> <node> [true|false|unset]   grant, deny or unset a permission
            hand <name> <MATERIAL> [amount] put an item in the player's hand
            give <name> <MATERIAL> [amount] add an item to the player's inventory
            inv <name>                      the player's inventory (slot 0-8 hot bar, 9-35 main) and cursor
            menu <name>                     the open menu's slots and the cursor
            click <name> <slot|inv:N> [left|right|shift|shift-right]   click a raw slot of the open view, or slot N of the player's inventory
            close <name>                    close the open menu (the cursor item goes back to the inventory)
            button <name> <label>           click the newest chat button with this text, e.g. button Alice [Confirm]
            xp <name> <levels>              set the player's experience level
            chat <name> <text>              type a chat line
            sneak <name> [off]              sneak or stand up
            place <name> <x> <y> <z> [facing]   place the block in hand (chest, barrel...)
            sign <name> <x> <y> <z> <facing|up> <line1|line2|line3|line4>   place a wall sign (facing away from its block) or a standing sign, write its lines
            break <name> <x> <y> <z>        break a block
            use <name> <x> <y> <z>          right-click a block
            hit <name> <x> <y> <z>          left-click a block
            block <x> <y> <z>               a block's type, sign lines and contents
            interact <name> <other>         right-click another player
            move <name> <x> <y> <z> [yaw pitch]   move a player
            damage <name> <amount> [by]     damage a player (by another player)
            kill <name>                     a player dies and respawns
            wait <ticks>                    let time pass (the ticks run at once)
            vault <balance|has|deposit|withdraw> <name> [amount]   call the Vault Economy as another plug-in would
            papi <name> <text>              fill %placeholders% for a player
            /suite ..., /region ..., /lp ...   commands of the --with stand-ins: ShadowEssentials (suite info|holograms|balance|deposit|withdraw),
                                            ShadowRegions/WorldGuard (region define|addmember|remove|list), LuckPerms (lp user <name> permission set <node>)
            stop                            disable the plug-in and stop""";

    private final TestServer server;
    private final LicenseServer license;
    private final Map<CommandSender, Integer> seen = new LinkedHashMap<>();
    private final Map<Player, InventoryView> views = new HashMap<>();
    private boolean stopped;

    public Host(TestServer server, LicenseServer license) {
        this.server = server;
        this.license = license;
        seen.put(server.console(), 0);
    }

    public static void main(String[] args) throws Exception {
        // --with A,B: stand-in plug-ins installed besides Vault and PlaceholderAPI (ShadowEssentials, ShadowRegions, WorldGuard, LuckPerms)
        List<String> plugins = new ArrayList<>(List.of("Vault", "PlaceholderAPI"));
        int with = List.of(args).indexOf("--with");
        if (with > 0 && with + 1 < args.length) {
            plugins.addAll(List.of(args[with + 1].split(",")));
            List<String> rest = new ArrayList<>(List.of(args));
            rest.subList(with, with + 2).clear();
            args = rest.toArray(String[]::new);
        }
        if (args.length != 1 && !(args.length == 3 && args[1].equals("--license"))) {
            System.err.println("usage: java standin.Host <plug-in jar> [--license <port>] [--with ShadowEssentials,ShadowRegions,WorldGuard,LuckPerms]   (run it in the server folder)");
            System.exit(2);
        }
        File folder = new File("").getAbsoluteFile();
        // The licence service is always the local stand-in (a free port unless --license names one).
        LicenseServer license = LicenseServer.start(args.length == 3 ? Integer.parseInt(args[2]) : 0);
        pointLicense(new File(folder, "plugins/ShadowEconomy/config.yml"), license.url());
        ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Host.class.getClassLoader());
        Host host = new Host(TestServer.start(folder, loader, plugins.toArray(String[]::new)), license);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println(host.drain() + "Ready: type help.");
        long next = System.nanoTime();
        while (!host.stopped) {
            String line = lines.poll();
            if (line != null) System.out.print(host.handle(line));
            if (host.stopped) break;
            host.server.tick(1);
            System.out.print(host.drain());
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); else next = System.nanoTime();
        }
        System.exit(0);
    }

    /** Sets license.activation-url in the data folder's config.yml (written with that key alone when absent). */
    static void pointLicense(File config, String url) throws Exception {
        String line = "activation-url: \"" + url + "\"";
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "license:\n  " + line + "\n");
            return;
        }
        String text = Files.readString(config.toPath());
        Matcher m = Pattern.compile("(?m)^(\\s+)activation-url:.*$").matcher(text);
        if (m.find()) Files.writeString(config.toPath(), text.substring(0, m.start()) + m.group(1) + line + text.substring(m.end()));
        else System.err.println("config.yml has no license.activation-url: set it to " + url);
    }

    /** Runs one console line; returns its output and what the players and the console were shown meanwhile. */
    public String handle(String line) {
        StringBuilder out = new StringBuilder();
        try {
            run(line, out);
        } catch (ArrayIndexOutOfBoundsException e) {
            out.append("missing words; type help\n");
        } catch (RuntimeException e) {
            out.append("error: ").append(e.getMessage() != null ? e.getMessage() : e.toString()).append('\n');
        }
        return out + (stopped ? "" : drain());
    }

    private void run(String line, StringBuilder out) {
        String[] a = line.strip().split("\\s+");
        Server s = server.server();
        if (a[0].startsWith("/")) { s.dispatchCommand(server.console(), line.strip().substring(1)); return; }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "help" -> out.append(HELP).append('\n');
            case "run" -> s.dispatchCommand(sender(a[1]), rest(line, 2));
            case "tab" -> out.append("completions: ").append(String.join(", ", s.getCommands().suggest(sender(a[1]), rest(line, 2)))).append('\n');
            case "join" -> {
                Player p = s.join(a[1]);
                seen.put(p, 0);
                views.put(p, p.getOpenInventory());
            }
            case "quit" -> server.quit(player(a[1]));
            case "op" -> player(a[1]).setOp(!(a.length > 2 && a[2].equals("off")));
            case "perm" -> player(a[1]).setPermission(a[2], a.length < 4 || a[3].equals("true") ? Boolean.TRUE : a[3].equals("false") ? Boolean.FALSE : null);
            case "hand" -> player(a[1]).getInventory().setItemInMainHand(item(a));
            case "give" -> {
                if (!player(a[1]).getInventory().addItem(item(a)).isEmpty()) out.append("the inventory is full\n");
            }
            case "inv" -> {
                Player p = player(a[1]);
                out.append("[").append(p.getName()).append("'s inventory]\n");
                for (String slot : Screens.list(p.getInventory())) out.append(slot).append('\n');
                cursor(p, out);
            }
            case "menu" -> {
                Player p = player(a[1]);
                out.append(p.getOpenInventory().getTopInventory().getHolder() == p ? "no menu open" : Screens.screen(p)).append('\n');
                cursor(p, out);
            }
            case "click" -> {
                Player p = player(a[1]);
                int raw = a[2].startsWith("inv:") ? Screens.rawSlotOf(p, Integer.parseInt(a[2].substring(4))) : Integer.parseInt(a[2]);
                ClickType type = switch (a.length > 3 ? a[3] : "left") {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    case "shift-right" -> ClickType.SHIFT_RIGHT;
                    default -> ClickType.LEFT;
                };
                if (Screens.click(p, raw, type).isCancelled()) out.append("(the click was cancelled)\n");
            }
            case "close" -> player(a[1]).closeInventory();
            case "button" -> {
                if (!Callbacks.click(player(a[1]), rest(line, 2))) out.append("no such button is live\n");
            }
            case "xp" -> player(a[1]).setLevel(Integer.parseInt(a[2]));
            case "chat" -> chat(player(a[1]), rest(line, 2));
            case "sneak" -> player(a[1]).setSneaking(!(a.length > 2 && a[2].equals("off")));
            case "place" -> place(player(a[1]), block(a, 2), a.length > 5 ? a[5] : "north", out);
            case "sign" -> sign(player(a[1]), block(a, 2), a[5], rest(line, 6), out);
            case "break" -> {
                if (!Acts.breakBlock(player(a[1]), block(a, 2))) out.append("(nothing was broken)\n");
            }
            case "use", "hit" -> click(player(a[1]), block(a, 2), a[0].equals("use"), out);
            case "block" -> describe(block(a, 1), out);
            case "interact" -> {
                if (Acts.click(player(a[1]), player(a[2])).isCancelled()) out.append("(cancelled)\n");
            }
            case "move" -> {
                Player p = player(a[1]);
                p.teleport(new Location(p.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        a.length > 5 ? Float.parseFloat(a[5]) : 0F, a.length > 6 ? Float.parseFloat(a[6]) : 0F));
            }
            case "damage" -> {
                Player p = player(a[1]);
                double amount = Double.parseDouble(a[2]);
                EntityDamageEvent e = a.length > 3 ? new EntityDamageByEntityEvent(player(a[3]), p, amount) : new EntityDamageEvent(p, amount);
                if (call(e).isCancelled()) out.append("(the damage was cancelled)\n");
            }
            case "kill" -> {
                Player p = player(a[1]);
                p.closeInventory();
                p.setHealth(0);
                call(new PlayerDeathEvent(p));
                p.setHealth(20);
                p.teleport(p.getWorld().getSpawnLocation());
                out.append(p.getName()).append(" died and respawned\n");
            }
            case "wait" -> server.tick(Integer.parseInt(a[1]));
            case "vault" -> vault(a, out);
            case "papi" -> {
                Player online = s.getPlayerExact(a[1]);
                out.append(s.setPlaceholders(online != null ? online : s.getOfflinePlayer(a[1]), rest(line, 2))).append('\n');
            }
            case "stop" -> { close(); out.append(drain()).append("stopped\n"); }
            default -> out.append("unknown line; type help\n");
        }
    }

    /** What the console and every player were shown since the last call, and menus that opened or closed. */
    public String drain() {
        StringBuilder out = new StringBuilder();
        for (Iterator<Map.Entry<CommandSender, Integer>> it = seen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<CommandSender, Integer> entry = it.next();
            String prefix = "[" + (entry.getKey() instanceof Player p ? p.getName() : "console") + "] ";
            List<String> shown = TestServer.shown(entry.getKey());
            int size = shown.size();
            for (String line : shown.subList(entry.getValue(), size)) out.append(prefix).append(line).append('\n');
            entry.setValue(size);
            if (!(entry.getKey() instanceof Player p)) continue;
            if (!p.isOnline()) { it.remove(); views.remove(p); continue; }
            InventoryView view = p.getOpenInventory(), was = views.put(p, view);
            if (was != view) {
                String screen = view.getTopInventory().getHolder() == p ? "(menu closed)" : Screens.screen(p);
                out.append(prefix).append(screen.replace("\n", "\n" + prefix)).append('\n');
            }
        }
        return out.toString();
    }

    private void place(Player p, Block b, String facing, StringBuilder out) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.isEmpty() || !hand.getType().isBlock()) { out.append("no block in hand\n"); return; }
        if (!b.isEmpty()) { out.append("the place is taken by ").append(b.getType()).append('\n'); return; }
        BlockData data = BlockData.of(hand.getType());
        if (data instanceof Directional d) d.setFacing(BlockFace.valueOf(facing.toUpperCase(Locale.ROOT)));
        if (Acts.place(p, b, data).isCancelled()) {
            out.append("(the placing was cancelled)\n");
        } else if (p.getGameMode() != GameMode.CREATIVE) {
            ItemStack left = hand.clone();
            left.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(left.getAmount() > 0 ? left : null);
        }
    }

    private void sign(Player p, Block b, String facing, String text, StringBuilder out) {
        if (!b.isEmpty()) { out.append("the place is taken by ").append(b.getType()).append('\n'); return; }
        boolean standing = facing.equalsIgnoreCase("up");
        BlockData data = BlockData.of(standing ? Material.OAK_SIGN : Material.OAK_WALL_SIGN);
        if (data instanceof Directional d) d.setFacing(BlockFace.valueOf(facing.toUpperCase(Locale.ROOT)));
        if (Acts.place(p, b, data).isCancelled()) out.append("(the placing was cancelled)\n");
        else if (Acts.sign(p, b, text.strip().split("\\s*\\|\\s*", -1)).isCancelled()) out.append("(the sign text was cancelled)\n");
    }

    /** A right or left click on a block; a right click that leaves the block usable opens a container as vanilla does. */
    private void click(Player p, Block b, boolean right, StringBuilder out) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        boolean empty = hand == null || hand.isEmpty();
        PlayerInteractEvent e = Acts.click(p, b, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        if (e.useInteractedBlock() == Event.Result.DENY) out.append("(the click was cancelled)\n");
        else if (right && b.getState() instanceof Container c && (empty || !p.isSneaking())) p.openInventory(c.getInventory());
    }

    private static void describe(Block b, StringBuilder out) {
        out.append(b.getType()).append(b.getBlockData() instanceof Directional d ? " facing " + d.getFacing() : "").append('\n');
        if (b.getState() instanceof Sign sign) for (int i = 0; i < 4; i++) out.append("  ").append(Screens.plain(sign.line(i))).append('\n');
        if (b.getState() instanceof Container c) for (String slot : Screens.list(c.getInventory())) out.append("  ").append(slot).append('\n');
    }

    private void vault(String[] a, StringBuilder out) {
        Economy economy = server.server().getServicesManager().load(Economy.class);
        if (economy == null) { out.append("no Vault Economy is registered\n"); return; }
        OfflinePlayer who = server.server().getOfflinePlayer(a[2]);
        double amount = a.length > 3 ? Double.parseDouble(a[3]) : 0;
        switch (a[1]) {
            case "balance" -> out.append(economy.getBalance(who)).append('\n');
            case "has" -> out.append(economy.has(who, amount)).append('\n');
            case "deposit", "withdraw" -> {
                EconomyResponse r = a[1].equals("deposit") ? economy.depositPlayer(who, amount) : economy.withdrawPlayer(who, amount);
                out.append(r.type).append(" amount ").append(r.amount).append(" balance ").append(r.balance)
                        .append(r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " (" + r.errorMessage + ")").append('\n');
            }
            default -> out.append("vault balance|has|deposit|withdraw <name> [amount]\n");
        }
    }

    /** Fires the chat event off the main thread, as Paper does; an uncancelled line reaches every player. */
    private void chat(Player p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(true, p, Component.text(text));
        Thread chat = new Thread(() -> server.server().getPluginManager().callEvent(e), "chat");
        chat.start();
        try { chat.join(); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        if (!e.isCancelled()) for (Player to : server.server().getOnlinePlayers()) to.sendMessage("<" + p.getName() + "> " + Screens.plain(e.message()));
    }

    private static void cursor(Player p, StringBuilder out) {
        ItemStack cursor = p.getOpenInventory().getCursor();
        if (cursor != null && !cursor.isEmpty()) out.append("cursor: ").append(Screens.describe(cursor)).append('\n');
    }

    private <T extends Event> T call(T event) {
        server.server().getPluginManager().callEvent(event);
        return event;
    }

    private CommandSender sender(String name) { return name.equalsIgnoreCase("console") ? server.console() : player(name); }

    private Player player(String name) {
        Player p = server.server().getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Block block(String[] a, int at) {
        return server.server().getWorld("world").getBlockAt(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    private static ItemStack item(String[] a) {
        return new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? Integer.parseInt(a[3]) : 1);
    }

    /** The line after its first words, as typed. */
    private static String rest(String line, int words) {
        Matcher m = Pattern.compile("^\\s*(?:\\S+\\s+){" + words + "}").matcher(line);
        return m.find() ? line.substring(m.end()) : "";
    }

    /** Disables the plug-in (onDisable) and stops the licence stand-in. */
    @Override public void close() {
        if (stopped) return;
        stopped = true;
        server.close();
        if (license != null) license.close();
    }
}
