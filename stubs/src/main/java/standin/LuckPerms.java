// Stand-in for the LuckPerms plug-in (not obtainable here): only its "lp user <player> permission set <node> [true|false]" command.
package standin;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Sets the permission on the online stand-in player. */
public final class LuckPerms extends JavaPlugin {
    @Override public void onEnable() {
        Bukkit.getServer().getCommands().register("lp", "LuckPerms stand-in", List.of("luckperms"), (source, args) -> run(source.getSender(), args));
    }

    private static void run(CommandSender sender, String[] args) {
        if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission") || !args[3].equalsIgnoreCase("set")
                || args.length > 5 && !args[5].equalsIgnoreCase("true") && !args[5].equalsIgnoreCase("false")) {
            sender.sendMessage("Usage: lp user <player> permission set <node> [true|false]");
            return;
        }
        if (!sender.hasPermission("luckperms.user.permission.set")) {
            sender.sendMessage("You do not have permission to use this command!");
            return;
        }
        // Only an online player with this exact name is found here, unlike LuckPerms, which also
        // sets permissions for known offline users.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("A user for '" + args[1] + "' could not be found.");
            return;
        }
        boolean value = args.length == 5 || Boolean.parseBoolean(args[5]);
        player.setPermission(args[4], value);
        sender.sendMessage("Set " + args[4] + " to " + value + " for " + player.getName() + " in context global.");
    }
}
