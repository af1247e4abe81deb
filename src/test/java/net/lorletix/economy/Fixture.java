package net.lorletix.economy;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.bank.command.BankCommand;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.district.DistrictListener;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.district.command.DistrictCommand;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.command.CompanyCommand;
import net.lorletix.economy.finance.command.FinanceCommand;
import net.lorletix.economy.finance.command.TradeCommand;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.market.command.AuctionCommand;
import net.lorletix.economy.mining.MiningService;
import net.lorletix.economy.mining.RigListener;
import net.lorletix.economy.mining.command.RigCommand;
import net.lorletix.economy.token.TokenListener;
import net.lorletix.economy.token.TokenService;
import net.lorletix.economy.token.command.TokenCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

import standin.TestServer;

/** The plug-in enabled by the stand-in server, as the tests share it. */
public final class Fixture implements AutoCloseable {

    public final TestServer server;
    public final EconomyCore core;

    private Fixture(TestServer server) throws ReflectiveOperationException {
        this.server = server;
        Field field = ShadowEconomyPlugin.class.getDeclaredField("core");
        field.setAccessible(true);
        this.core = (EconomyCore) field.get(server.plugin());
    }

    /** Starts the server in the folder with Vault and PlaceholderAPI installed, and enables the plug-in. */
    public static Fixture start(Path folder) throws Exception {
        return new Fixture(TestServer.start(folder.toFile(), "Vault", "PlaceholderAPI"));
    }

    public Player join(String name) { return server.join(name); }

    public List<String> run(CommandSender sender, String line) { return server.run(sender, line); }

    public List<String> console(String line) { return server.console(line); }

    /**
     * Creates a Premium module behind the licence gate as Modules.enable would once the licence allows it,
     * registers its listener and commands, and starts its tasks as Modules.startTasks would.
     */
    public void enable(String module) {
        switch (module) {
            case "tokens" -> {
                TokenService tokens = new TokenService(core);
                tokens.load();
                core.tokens(tokens);
                listen(new TokenListener(core));
                commands(new TokenCommand(core));
            }
            case "bank" -> {
                BankService bank = new BankService(core);
                bank.load();
                core.bank(bank);
                commands(new BankCommand(core));
                bank.startTasks();
            }
            case "market" -> {
                MarketService market = new MarketService(core);
                market.load();
                core.market(market);
                commands(new AuctionCommand(core));
                market.startTasks();
            }
            case "district" -> {
                DistrictService district = new DistrictService(core);
                district.load();
                core.district(district);
                listen(new DistrictListener(core));
                commands(new DistrictCommand(core));
                district.startTasks();
            }
            case "finance" -> {
                FinanceService finance = new FinanceService(core);
                finance.load();
                core.finance(finance);
                commands(new FinanceCommand(core), new CompanyCommand(core),
                        new TradeCommand(core, TradeCommand.Mode.PORTFOLIO), new TradeCommand(core, TradeCommand.Mode.INVEST),
                        new TradeCommand(core, TradeCommand.Mode.DIVEST), new TradeCommand(core, TradeCommand.Mode.ORDER));
                finance.startTasks();
            }
            case "mining" -> {
                MiningService mining = new MiningService(core);
                mining.load();
                core.mining(mining);
                listen(new RigListener(core));
                commands(new RigCommand(core));
                mining.startTasks();
            }
            default -> throw new IllegalArgumentException(module);
        }
    }

    private void listen(Listener listener) {
        server.server().getPluginManager().registerEvents(listener, server.plugin());
    }

    private void commands(ShadowCommand... commands) {
        for (ShadowCommand command : commands) {
            server.server().getCommands().register(command.name(), command.descriptionText(), command.aliases(), command);
        }
    }

    @Override
    public void close() { server.close(); }
}
