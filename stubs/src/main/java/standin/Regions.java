// Stand-in server host (not Paper API): the cuboid regions the ShadowRegions and WorldGuard stand-ins share, defined from the console.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Regions of one server. Inside regions only members of all of them may build; outside any region everyone may.
 * Console: region define <id> <x1> <y1> <z1> <x2> <y2> <z2> [world] | region addmember <id> <player> | region remove <id> | region list
 */
public final class Regions {
    private record Region(String id, String world, int[] min, int[] max, Set<String> members) {
        boolean contains(String w, int x, int y, int z) {
            return world.equals(w) && x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2];
        }
    }

    private static final Map<Server, Regions> BY_SERVER = new WeakHashMap<>();
    /**
     * Regions live only in memory and go with the server object, unlike WorldGuard, which saves
     * them to disk.
     */
    private final Map<String, Region> regions = new ConcurrentSkipListMap<>();

    /** The regions of the server; the first call also registers the "region" (alias "rg") command. */
    public static synchronized Regions of(Server server) {
        Regions regions = BY_SERVER.get(server);
        if (regions == null) {
            Regions created = regions = new Regions();
            BY_SERVER.put(server, created);
            server.getCommands().register("region", "Regions stand-in", List.of("rg"), (source, args) -> created.run(source.getSender(), args));
        }
        return regions;
    }

    /** Ids of the regions containing the block. */
    public List<String> at(String world, int x, int y, int z) {
        List<String> out = new ArrayList<>();
        for (Region r : regions.values()) if (r.contains(world, x, y, z)) out.add(r.id());
        return out;
    }

    public boolean isMember(String player, String world, int x, int y, int z) {
        for (Region r : regions.values()) if (r.contains(world, x, y, z) && r.members().contains(player.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    public boolean canBuild(String player, String world, int x, int y, int z) {
        for (Region r : regions.values()) if (r.contains(world, x, y, z) && !r.members().contains(player.toLowerCase(Locale.ROOT))) return false;
        return true;
    }

    private void run(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // One permission gates every subcommand here, unlike WorldGuard, which checks a separate
        // permission for each, such as addmember.
        if (!sender.hasPermission("worldguard.region.define")) {
            sender.sendMessage("No permission.");
        } else if (sub.equals("define") && args.length >= 8) {
            int[] a = new int[6];
            try {
                for (int i = 0; i < 6; i++) a[i] = Integer.parseInt(args[i + 2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Coordinates must be whole numbers.");
                return;
            }
            regions.put(args[1].toLowerCase(Locale.ROOT), new Region(args[1].toLowerCase(Locale.ROOT), args.length > 8 ? args[8] : "world",
                    new int[] { Math.min(a[0], a[3]), Math.min(a[1], a[4]), Math.min(a[2], a[5]) },
                    new int[] { Math.max(a[0], a[3]), Math.max(a[1], a[4]), Math.max(a[2], a[5]) }, ConcurrentHashMap.newKeySet()));
            sender.sendMessage("Region " + args[1] + " defined.");
        } else if (sub.equals("addmember") && args.length >= 3 && regions.containsKey(args[1].toLowerCase(Locale.ROOT))) {
            regions.get(args[1].toLowerCase(Locale.ROOT)).members().add(args[2].toLowerCase(Locale.ROOT));
            sender.sendMessage(args[2] + " is now a member of " + args[1] + ".");
        } else if (sub.equals("remove") && args.length >= 2 && regions.remove(args[1].toLowerCase(Locale.ROOT)) != null) {
            sender.sendMessage("Region " + args[1] + " removed.");
        } else if (sub.equals("list")) {
            for (Region r : regions.values()) {
                sender.sendMessage(r.id() + " " + r.world() + " " + r.min()[0] + " " + r.min()[1] + " " + r.min()[2] + " .. "
                        + r.max()[0] + " " + r.max()[1] + " " + r.max()[2] + " members " + r.members());
            }
        } else {
            sender.sendMessage("Usage: region define <id> <x1> <y1> <z1> <x2> <y2> <z2> [world] | addmember <id> <player> | remove <id> | list");
        }
    }
}
