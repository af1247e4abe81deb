package net.lorletix.economy;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.economy.bank.BankService;
import net.lorletix.economy.bank.command.BankCommand;
import net.lorletix.economy.chestshop.ChestShopListener;
import net.lorletix.economy.chestshop.ChestShopService;
import net.lorletix.economy.chestshop.command.ChestShopCommand;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.district.DistrictListener;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.district.command.DistrictCommand;
import net.lorletix.economy.economy.command.BalanceCommand;
import net.lorletix.economy.economy.command.BaltopCommand;
import net.lorletix.economy.economy.command.EcoCommand;
import net.lorletix.economy.economy.command.PayCommand;
import net.lorletix.economy.economy.command.TransactionsCommand;
import net.lorletix.economy.economy.command.WalletCommand;
import net.lorletix.economy.finance.FinanceService;
import net.lorletix.economy.finance.command.CompanyCommand;
import net.lorletix.economy.finance.command.FinanceCommand;
import net.lorletix.economy.license.Limits;
import net.lorletix.economy.market.MarketService;
import net.lorletix.economy.market.command.AuctionCommand;
import net.lorletix.economy.mining.MiningService;
import net.lorletix.economy.mining.RigListener;
import net.lorletix.economy.mining.command.RigCommand;
import net.lorletix.economy.shop.ShopService;
import net.lorletix.economy.shop.command.BuyCommand;
import net.lorletix.economy.shop.command.SellCommand;
import net.lorletix.economy.shop.command.ShopCommand;
import net.lorletix.economy.shop.command.WorthCommand;
import net.lorletix.economy.shops.SpecialShop;
import net.lorletix.economy.shops.SpecialShopService;
import net.lorletix.economy.shops.command.SpecialShopCommand;
import net.lorletix.economy.token.TokenListener;
import net.lorletix.economy.token.TokenService;
import net.lorletix.economy.token.command.TokenCommand;
import net.lorletix.economy.trade.TradeListener;
import net.lorletix.economy.trade.TradeService;
import net.lorletix.economy.trade.command.TradeCommand;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The features, gated one by one.
 *
 * <p>Each module is created, loaded, handed to the core, registered for events and its commands
 * added to the list. A module runs only when the settings enable it and the licence allows it;
 * special shops depend on the settings alone.
 *
 * <p>The core commands (balance, pay, baltop, transactions, wallet, eco) are always registered.
 */
public final class Modules {
    private Modules() {
    }

    /**
     * Precondition: core.license() is set, since limits() is read with no null check. A module
     * whose settings flag or licence check fails is never created, so its getter on the core stays
     * null; every other method here relies on that. If a load() throws, the modules after it are
     * not enabled, but the core commands are already in the list.
     */
    static void enable(EconomyCore core, List<ShadowCommand> commands) {
        PluginManager manager = Bukkit.getPluginManager();
        Plugin plugin = core.plugin();
        Limits limits = core.license().limits();

        // core: always registered, regardless of settings and licence
        commands.add(new BalanceCommand(core));
        commands.add(new PayCommand(core));
        commands.add(new BaltopCommand(core));
        commands.add(new TransactionsCommand(core));
        commands.add(new WalletCommand(core));
        commands.add(new EcoCommand(core));

        // Each module is loaded before it is set on the core, and its listener is registered after
        // that. Events therefore only reach a loaded service that is reachable through the core.
        if (core.settings().tokens() && limits.allowsModule("tokens")) {
            TokenService tokens = new TokenService(core);
            tokens.load();
            core.tokens(tokens);
            manager.registerEvents(new TokenListener(core), plugin);
            commands.add(new TokenCommand(core));
        }
        if (core.settings().bank() && limits.allowsModule("bank")) {
            BankService bank = new BankService(core);
            bank.load();
            core.bank(bank);
            commands.add(new BankCommand(core));
        }
        if (core.settings().trade() && limits.allowsModule("trade")) {
            TradeService trade = new TradeService(core);
            trade.load();
            // Crash recovery runs after load and before the service is set on the core or its
            // listener registered, so no trade event reaches it mid-recovery.
            trade.recoverAfterCrash();
            trade.loadPreferences();
            core.trade(trade);
            manager.registerEvents(new TradeListener(core), plugin);
            commands.add(new TradeCommand(core));
        }
        if (core.settings().shop() && limits.allowsModule("shop")) {
            ShopService shop = new ShopService(core);
            shop.load();
            core.shop(shop);
            commands.add(new ShopCommand(core));
            commands.add(new SellCommand(core));
            commands.add(new WorthCommand(core));
            commands.add(new BuyCommand(core));
        }
        if (core.settings().market() && limits.allowsModule("market")) {
            MarketService market = new MarketService(core);
            market.load();
            core.market(market);
            commands.add(new AuctionCommand(core));
        }
        // The licence key is "chestshop", spelt differently from the settings accessor.
        if (core.settings().chestShop() && limits.allowsModule("chestshop")) {
            ChestShopService shops = new ChestShopService(core);
            shops.load();
            core.chestShops(shops);
            manager.registerEvents(new ChestShopListener(core), plugin);
            commands.add(new ChestShopCommand(core));
        }
        if (core.settings().district() && limits.allowsModule("district")) {
            DistrictService district = new DistrictService(core);
            district.load();
            core.district(district);
            manager.registerEvents(new DistrictListener(core), plugin);
            commands.add(new DistrictCommand(core));
        }
        if (core.settings().finance() && limits.allowsModule("finance")) {
            FinanceService finance = new FinanceService(core);
            finance.load();
            core.finance(finance);
            commands.add(new FinanceCommand(core));
            commands.add(new CompanyCommand(core));
            // Fully qualified because the simple name TradeCommand is already imported from the
            // trade module. Each Mode adds one more command instance.
            commands.add(new net.lorletix.economy.finance.command.TradeCommand(
                core, net.lorletix.economy.finance.command.TradeCommand.Mode.PORTFOLIO));
            commands.add(new net.lorletix.economy.finance.command.TradeCommand(
                core, net.lorletix.economy.finance.command.TradeCommand.Mode.INVEST));
            commands.add(new net.lorletix.economy.finance.command.TradeCommand(
                core, net.lorletix.economy.finance.command.TradeCommand.Mode.DIVEST));
            commands.add(new net.lorletix.economy.finance.command.TradeCommand(
                core, net.lorletix.economy.finance.command.TradeCommand.Mode.ORDER));
        }
        if (core.settings().mining() && limits.allowsModule("mining")) {
            MiningService mining = new MiningService(core);
            mining.load();
            core.mining(mining);
            manager.registerEvents(new RigListener(core), plugin);
            commands.add(new RigCommand(core));
        }
        // Special shops skip the licence check. Their commands are created once, one per shop
        // loaded here.
        if (core.settings().specialShops()) {
            SpecialShopService special = new SpecialShopService(core);
            special.load();
            core.specialShops(special);
            for (SpecialShop shop : special.shops()) {
                commands.add(new SpecialShopCommand(core, shop));
            }
        }
    }

    /**
     * Only modules created by enable are non-null here. Tokens, chest shops and special shops
     * start no tasks.
     */
    static void startTasks(EconomyCore core) {
        if (core.bank() != null) core.bank().startTasks();
        if (core.shop() != null) core.shop().startTasks();
        if (core.market() != null) core.market().startTasks();
        if (core.district() != null) core.district().startTasks();
        if (core.finance() != null) core.finance().startTasks();
        if (core.mining() != null) core.mining().startTasks();
        if (core.trade() != null) core.trade().startTasks();
    }

    /**
     * Reload touches only modules created at enable. Switching a module on in the settings, or a
     * licence change, does not create it here. Shop and special shops call load() again rather
     * than reload().
     */
    static void reload(EconomyCore core) {
        if (core.tokens() != null) core.tokens().reload();
        if (core.bank() != null) core.bank().reload();
        if (core.shop() != null) core.shop().load();
        if (core.market() != null) core.market().reload();
        if (core.chestShops() != null) core.chestShops().reload();
        if (core.district() != null) core.district().reload();
        if (core.finance() != null) core.finance().reload();
        if (core.mining() != null) core.mining().reload();
        // Open trades are closed with the message key "trade.ended-reload" before the service
        // reloads.
        if (core.trade() != null) {
            // open trades are closed before the reload
            core.trade().closeAll("trade.ended-reload");
            core.trade().reload();
        }
        if (core.specialShops() != null) core.specialShops().load();
    }

    /**
     * Trade is shut down first and shop last. Special shops have no shutdown call here.
     */
    static void disable(EconomyCore core) {
        if (core.trade() != null) core.trade().shutdown();
        if (core.tokens() != null) core.tokens().shutdown();
        if (core.bank() != null) core.bank().shutdown();
        if (core.district() != null) core.district().shutdown();
        if (core.chestShops() != null) core.chestShops().shutdown();
        if (core.mining() != null) core.mining().shutdown();
        if (core.finance() != null) core.finance().shutdown();
        if (core.market() != null) core.market().shutdown();
        if (core.shop() != null) core.shop().shutdown();
    }

    /**
     * With shop holding 12 entries, bank and trade on, this gives "shop(12), bank, trade". With
     * nothing on it gives "none". Special shops appear only when at least one shop is loaded.
     */
    static String describe(EconomyCore core) {
        List<String> on = new ArrayList<>();
        if (core.shop() != null) on.add("shop(" + core.shop().entryCount() + ")");
        if (core.market() != null) on.add("auction(" + core.market().activeCount() + ")");
        if (core.chestShops() != null) on.add("chestshop(" + core.chestShops().count() + ")");
        if (core.district() != null) on.add("district(" + core.district().plotCount() + ")");
        if (core.finance() != null) on.add("finance(" + core.finance().assetCount() + ")");
        if (core.mining() != null) on.add("mining(" + core.mining().rigCount() + ")");
        if (core.tokens() != null) on.add("tokens(" + core.tokens().size() + ")");
        if (core.bank() != null) on.add("bank");
        if (core.trade() != null) on.add("trade");
        if (core.specialShops() != null && core.specialShops().count() > 0) on.add("shops(" + core.specialShops().count() + ")");
        return on.isEmpty() ? "none" : String.join(", ", on);
    }
}
