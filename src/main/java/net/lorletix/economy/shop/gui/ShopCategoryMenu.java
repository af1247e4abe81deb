/*
 * Displays one shop category as a paginated grid of entries. Each tile shows the viewer's unit buy
 * and sell prices and, for dynamically priced entries with enough history, a sparkline and percent
 * change. Entries the viewer lacks permission for are dropped once, in the constructor. A plain
 * click opens the entry's detail menu with this menu as parent; shift-left buys one and
 * shift-right sells one in place. The bottom bar shows the viewer's balance in the primary
 * currency and opens the sell-all menu.
 */
package net.lorletix.economy.shop.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopCategory;
import net.lorletix.economy.shop.ShopEntry;
import net.lorletix.economy.shop.TradeResult;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A category's entries. Every tile shows the buy price and the sell price
 * live, plus a sparkline when dynamic pricing has history to draw.
 */
public final class ShopCategoryMenu extends PaginatedMenu {

    private final ShopCategory category;
    /**
     * Filled once at construction, so a permission granted or removed while the menu is open is
     * not seen until a new menu is built.
     */
    private final List<ShopEntry> entries = new ArrayList<>();

    public ShopCategoryMenu(EconomyCore core, Player viewer, ShopCategory category) {
        super(core, viewer);
        this.category = category;
        for (var entry : category.entries()) {
            if (entry.permission() == null || viewer.hasPermission(entry.permission())) {
                entries.add(entry);
            }
        }
    }

    @Override
    protected Component title() {
        return pageTitle("shop.category.title", "category", plain(category.display()));
    }

    /**
     * The category display is MiniMessage text; it is parsed and then reduced to plain text for
     * the title.
     */
    private String plain(String miniMessage) {
        return core.messages().plain(mini(miniMessage));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return entries.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        final var entry = entries.get(index);
        final var locale = core.messages().locale(viewer);
        Currency currency = core.shop().currency(entry);

        // Prices are taken for this viewer with a quantity of 1. They are computed even for
        // entries that cannot be traded, in which case the no-buy or no-sell lore key receives
        // them.
        final BigDecimal buy = core.shop().buyPriceFor(viewer, entry, 1);
        final BigDecimal sell = core.shop().sellPriceFor(viewer, entry, 1);

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.addAll(lore(entry.buyable() ? "shop.entry.buy-line" : "shop.entry.no-buy",
                "price", currency.format(buy, locale)));
        lore.addAll(lore(entry.sellable() ? "shop.entry.sell-line" : "shop.entry.no-sell",
                "price", currency.format(sell, locale)));

        // A chart needs dynamic pricing on both the entry and the price service, and at least two
        // history points, because a single point has no change to show.
        if (entry.dynamic() && core.shop().prices().enabled()) {
            List<BigDecimal> history = core.shop().prices().history(entry.id());
            if (history.size() >= 2) {
                lore.add(Component.empty());
                lore.add(mini(Sparkline.render(history, 24)));
                lore.addAll(lore("shop.entry.trend",
                        "change", NumberUtil.percent(Sparkline.change(history), 1)));
            }
        }
        // The entry's extra lore lines are parsed as MiniMessage and placed after the prices and
        // trend, before the actions hint.
        for (String extra : entry.extraLore()) lore.add(mini(extra));

        lore.add(Component.empty());
        lore.addAll(lore("shop.entry.actions"));

        ItemStack icon = ItemBuilder.copy(entry.template())
                .name(text("shop.entry.name", "item", Items.name(entry.template())))
                .lore(lore)
                .build();

        set(slot, icon, event -> {
            // Quick actions: shift-left buys one, shift-right sells one.
            if (event.isShiftClick() && event.isLeftClick()) {
                quick(entry, true);
            } else if (event.isShiftClick() && event.isRightClick()) {
                quick(entry, false);
            } else {
                click();
                openLater(new ShopEntryMenu(core, viewer, entry).parent(this));
            }
        });
    }

    /**
     * Trades exactly one unit and reports it through ShopFeedback like the commands do. It plays
     * success or error feedback from result.ok(), then refreshes so the tiles show prices after
     * the trade.
     */
    private void quick(ShopEntry entry, boolean buying) {
        TradeResult result = buying
                ? core.shop().buy(viewer, entry, 1)
                : core.shop().sell(viewer, entry, 1);
        ShopFeedback.report(core, viewer, entry, result, buying);
        if (result.ok()) success(); else error();
        refresh();
    }

    @Override
    protected void decorate() {
        // The bottom row starts at (6 - 1) * 9 = 45, so the balance head sits at slot 47 and the
        // sell-all hopper at 51. The balance is read by the viewer's UUID string and the primary
        // currency id.
        final var locale = core.messages().locale(viewer);
        Currency primary = core.currencies().primary();

        // [bottom-left] balance
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("shop.balance.title",
                        "amount", primary.format(core.economy().balance(viewer.getUniqueId().toString(), primary.id()), locale)))
                .lore(lore("shop.balance.lore")).hideAll().build());

        // [bottom-right] sell everything
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.HOPPER)
                        .name(text("shop.sell-all.title"))
                        .lore(lore("shop.sell-all.lore")).hideAll().build(),
                event -> {
                    click();
                    openLater(new SellAllMenu(core, viewer).parent(this));
                });
    }
}
