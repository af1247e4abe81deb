// Stand-in for the ShadowEssentials plug-in (not obtainable here): the suite hub ShadowEconomy's SuiteBridge and HologramBridge reach.
package net.lorletix.essentials;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.lorletix.essentials.api.economy.EconomyProvider;
import net.lorletix.essentials.api.hologram.HologramService;
import net.lorletix.essentials.api.suite.SuiteRegistry;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers its hologram service and the console command "suite" (info, balance, deposit, withdraw, holograms). */
public class ShadowEssentials extends JavaPlugin {
    public record Core(SuiteRegistry suite) { }

    private final Core core = new Core(new SuiteRegistry());
    private final Holograms holograms = new Holograms();

    public Core core() { return core; }
    public Holograms holograms() { return holograms; }

    @Override public void onEnable() {
        Bukkit.getServicesManager().register(HologramService.class, holograms, this, ServicePriority.Normal);
        Bukkit.getServer().getCommands().register("suite", "ShadowEssentials stand-in", List.of(), (source, args) -> run(source.getSender(), args));
    }

    private void run(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowessentials.admin")) { sender.sendMessage("No permission."); return; }
        EconomyProvider provider = Bukkit.getServicesManager().load(EconomyProvider.class);
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("info")) {
            sender.sendMessage(provider == null ? "Economy provider: none"
                    : "Economy provider: " + provider.id() + " (available " + provider.available() + ", default " + provider.defaultCurrency() + ")");
            for (SuiteRegistry.PluginInfo info : core.suite().announced()) {
                sender.sendMessage("Announced: " + info.id() + " " + info.displayName() + " " + info.version() + " api " + info.apiVersion()
                        + " provides " + info.provides().stream().map(Class::getSimpleName).toList());
            }
        } else if (sub.equals("holograms")) {
            holograms.all().forEach((id, h) -> sender.sendMessage(id + " @ " + h.location().getBlockX() + " " + h.location().getBlockY()
                    + " " + h.location().getBlockZ() + ": " + String.join(" | ", h.lines())));
        } else if (provider != null && args.length >= 2 && sub.equals("balance")) {
            String currency = args.length > 2 ? args[2] : provider.defaultCurrency();
            sender.sendMessage(provider.format(provider.balance(owner(args[1]), currency).join(), currency, Locale.US));
        } else if (provider != null && args.length >= 3 && (sub.equals("deposit") || sub.equals("withdraw"))) {
            String currency = args.length > 3 ? args[3] : provider.defaultCurrency();
            BigDecimal amount;
            try { amount = new BigDecimal(args[2]); } catch (NumberFormatException e) { sender.sendMessage("Not a number: " + args[2]); return; }
            sender.sendMessage(String.valueOf((sub.equals("deposit") ? provider.deposit(owner(args[1]), currency, amount, "console")
                    : provider.withdraw(owner(args[1]), currency, amount, "console")).join()));
        } else {
            sender.sendMessage("Usage: suite [info|holograms|balance <player> [currency]|deposit|withdraw <player> <amount> [currency]]");
        }
    }

    private static UUID owner(String name) { return Bukkit.getOfflinePlayer(name).getUniqueId(); }
}
