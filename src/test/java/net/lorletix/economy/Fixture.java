package net.lorletix.economy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.bank.command.BankCommand;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.sync.SyncWiring;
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

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

import standin.Callbacks;
import standin.Screens;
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

    /** Same, with further stand-in plug-ins installed first, e.g. "ShadowEssentials", "ShadowRegions", "WorldGuard", "LuckPerms". */
    public static Fixture start(Path folder, String... plugins) throws Exception {
        String[] all = new String[plugins.length + 2];
        all[0] = "Vault";
        all[1] = "PlaceholderAPI";
        System.arraycopy(plugins, 0, all, 2, plugins.length);
        return new Fixture(TestServer.start(folder.toFile(), all));
    }

    public Player join(String name) { return server.join(name); }

    public List<String> run(CommandSender sender, String line) { return server.run(sender, line); }

    public List<String> console(String line) { return server.console(line); }

    /** Clicks a raw slot of the open screen once the menus' 100 ms click throttle has passed, then runs 2 ticks. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType type) throws InterruptedException {
        Thread.sleep(110);
        InventoryClickEvent event = Screens.click(player, rawSlot, type);
        server.tick(2);
        return event;
    }

    /** Types a chat line (as the chat thread would fire it), then runs 2 ticks. */
    public void chat(Player player, String line) {
        java.util.concurrent.CompletableFuture.runAsync(() -> server.server().getPluginManager()
                .callEvent(new AsyncChatEvent(true, player, Component.text(line)))).join();
        server.tick(2);
    }

    /** Clicks the newest chat button with this text, e.g. "[Confirm]", then runs 2 ticks; false when none is live. */
    public boolean button(Player player, String label) {
        boolean clicked = Callbacks.click(player, label);
        server.tick(2);
        return clicked;
    }

    /** The balance in the primary currency as plain text, e.g. "90" or "12.5". */
    public String balance(Player player) {
        return core.economy().balance(player.getUniqueId().toString(), core.currencies().primary().id()).stripTrailingZeros().toPlainString();
    }

    /** Replaces text in a file of the plug-in's data folder (apply with /eco reload or a restart). */
    public void edit(String file, String from, String to) throws IOException {
        Path path = server.plugin().getDataFolder().toPath().resolve(file);
        String text = Files.readString(path);
        if (!text.contains(from)) throw new IllegalArgumentException(from + " is not in " + file);
        Files.writeString(path, text.replace(from, to));
    }

    /** Ticks until the condition holds (async work included), failing after 15 s. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within 15 s");
    }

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

    /** Opens the multi-server sync bus as the start would once the licence allows the network, and wires it. */
    public SyncBus network(String serverId, boolean primary) {
        SyncBus bus = new SyncBus(core, true, primary, serverId, 500, 60_000);
        core.sync(bus);
        SyncWiring.install(core);
        bus.start();
        return bus;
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
