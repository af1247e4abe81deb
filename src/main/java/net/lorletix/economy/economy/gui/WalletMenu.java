/*
 * Builds the wallet inventory from the "wallet" layout. It draws a frame of filler panes and a
 * tile for each of up to seven currencies, showing balance, held amount, baltop rank and whether
 * the currency is payable. It adds a summary head with networth and account count, a navigation
 * row and a close button. Each layout lookup carries a default slot, material or row count in
 * code. History and baltop buttons are always added; shop, market and finance buttons are added
 * only when those services are present, and every menu opened from here has this menu as its
 * parent.
 */
package net.lorletix.economy.economy.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.Slots;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The main wallet view: one tile per currency with balance, held amount and
 * rank, a networth summary, and entry points into the related areas. Slots,
 * icons and texts can be changed through the "wallet" menu layout.
 */
public final class WalletMenu extends Menu {

    private final MenuLayout layout;

    public WalletMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.layout("wallet", "wallet");
    }

    @Override
    protected Component title() {
        return layout.text("title", viewer, "wallet.title");
    }

    @Override
    protected int rows() {
        // Defaults to 5 rows when the layout doesn't set one.
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        var locale = core.messages().locale(viewer);
        String self = viewer.getUniqueId().toString();
        // The account is fetched once and supplies both the balance and the held amount for every
        // tile.
        Account account = core.accounts().account(self);

        frame(layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));

        // --- currency tiles ------------------------------------------------
        List<Currency> currencies = new ArrayList<>(core.currencies().all());
        // Only the first seven currencies, in the order all() returns them, get a tile.
        // Slots.centered is given 1 and that count, and the loop runs over the slots it returns.
        int[] slots = Slots.centered(1, Math.min(7, currencies.size()));
        for (int i = 0; i < slots.length; i++) {
            Currency currency = currencies.get(i);
            BigDecimal value = account.balance(currency.id());
            BigDecimal held = account.held(currency.id());
            // A rank of zero or below is shown as "-". The default currency's tile glows, and its
            // name is drawn in the currency's own color.
            int rank = core.baltop().rank(currency.id(), self);
            // The payable flag is turned into a plain yes or no word before being placed into the
            // lore template.
            var lore = new ArrayList<Component>(lore("wallet.currency.lore",
                    "amount", currency.format(value, locale),
                    "held", currency.format(held, locale),
                    "rank", rank > 0 ? String.valueOf(rank) : "-",
                    "payable", core.messages().plain(
                            text(currency.payable() ? "common.yes-word" : "common.no-word"))));
            set(slots[i], ItemBuilder.of(iconOf(currency))
                    .name(mini("<color:" + currency.color() + "><bold><name></bold></color>",
                            "name", currency.display()))
                    .lore(lore)
                    .glow(currency.id().equals(core.currencies().defaultId()))
                    .hideAll()
                    .build(), event -> click());
        }

        // --- summary --------------------------------------------------------
        set(layout.slot("items.summary.slot", 22), ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("wallet.summary.title", "player", viewer.getName()))
                .lore(lore("wallet.summary.lore",
                        "networth", core.currencies().primary().format(networth(self), locale),
                        "wallets", String.valueOf(core.accounts().size())))
                .hideAll()
                .build());

        // --- navigation row -------------------------------------------------
        int nav = (rows() - 2) * 9;
        set(layout.slot("items.history.slot", nav + 2),
                layout.icon("items.history", Material.WRITABLE_BOOK, viewer, "wallet.buttons.history", null), event -> {
                    // With the default 5 rows the navigation row starts at 27, so history sits at
                    // 29, baltop at 30, shop at 31, market at 32 and finance at 33 unless the
                    // layout moves them.
                    click();
                    // The history menu is opened for the viewer's own account, with this menu as
                    // its parent.
                    openLater(new HistoryMenu(core, viewer, self, viewer.getName()).parent(this));
                });
        set(layout.slot("items.baltop.slot", nav + 3),
                layout.icon("items.baltop", Material.GOLD_INGOT, viewer, "wallet.buttons.baltop", null), event -> {
                    click();
                    // The leaderboard always opens on the primary currency; the switch inside it
                    // changes that.
                    openLater(new BaltopMenu(core, viewer, core.currencies().primary()).parent(this));
                });
        // Each optional area gets a button only when its service exists, so these slots stay as
        // filler otherwise.
        if (core.shop() != null) {
            set(layout.slot("items.shop.slot", nav + 4),
                    layout.icon("items.shop", Material.EMERALD, viewer, "wallet.buttons.shop", null), event -> {
                        click();
                        openLater(new net.lorletix.economy.shop.gui.ShopMainMenu(core, viewer).parent(this));
                    });
        }
        if (core.market() != null) {
            set(layout.slot("items.market.slot", nav + 5),
                    layout.icon("items.market", Material.CHEST, viewer, "wallet.buttons.market", null), event -> {
                        click();
                        openLater(new net.lorletix.economy.market.gui.MarketMenu(core, viewer).parent(this));
                    });
        }
        if (core.finance() != null) {
            set(layout.slot("items.finance.slot", nav + 6),
                    layout.icon("items.finance", Material.AMETHYST_SHARD, viewer, "wallet.buttons.finance", null), event -> {
                        click();
                        openLater(new net.lorletix.economy.finance.gui.FinanceMenu(core, viewer).parent(this));
                    });
        }

        set((rows() - 1) * 9 + 4, ItemBuilder.of(Material.BARRIER)
                .name(text("common.close"))
                .hideAll()
                .build(), event -> {
            click();
            // The close button sits in slot 40 with the default 5 rows, the centre of the bottom
            // row.
            close();
        });
    }

    /** Default-currency balance plus portfolio value. */
    private BigDecimal networth(String owner) {
        // Networth is the default-currency balance plus the finance portfolio value when finance
        // exists. The summary formats it with the primary currency.
        BigDecimal total = core.economy().balance(owner, core.currencies().defaultId());
        if (core.finance() != null) {
            total = total.add(core.finance().portfolioValue(owner));
        }
        return total;
    }

    private Material iconOf(Currency currency) {
        // A per-currency icon from the layout wins. Otherwise the default currency gets a gold
        // nugget and every other currency an amethyst shard.
        Material configured = layout.material("currencies." + currency.id() + ".icon", null);
        return configured != null ? configured
                : currency.id().equals(core.currencies().defaultId()) ? Material.GOLD_NUGGET : Material.AMETHYST_SHARD;
    }
}
