/*
 * Admin editor listing shop entries, either every catalog entry or one category's. Each tile shows
 * base prices, the price factor and the live prices. Clicking a tile asks for a new base buy or
 * sell price through the input service, with the prompt seeded with the current base value, writes
 * it through the shop service, and reopens the menu. The bottom bar cycles the category filter and
 * reloads the shop; both these handlers and rebuild read and replace the category field.
 */
package net.lorletix.economy.shop.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopCategory;
import net.lorletix.economy.shop.ShopEntry;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The admin shop editor. Lists the shop's entries, optionally filtered by
 * category, with their base and live prices, and lets the admin set either
 * price inline - the prompt is seeded with the current value.
 */
public final class ShopEditorMenu extends PaginatedMenu {

    /**
     * Rebuilt whenever the filter changes, a price is written or the shop reloads; tiles are drawn
     * from this list.
     */
    private final List<ShopEntry> entries = new ArrayList<>();
    /**
     * Null means no filter. After a price write the field is looked up again by its id.
     */
    private ShopCategory category;

    public ShopEditorMenu(EconomyCore core, Player viewer) {
        this(core, viewer, null);
    }

    public ShopEditorMenu(EconomyCore core, Player viewer, ShopCategory category) {
        super(core, viewer);
        this.category = category;
        rebuild();
    }

    /**
     * For the unfiltered view, the order follows the catalog map's values.
     */
    private void rebuild() {
        entries.clear();
        if (category == null) {
            entries.addAll(core.shop().catalog().entries().values());
        } else {
            entries.addAll(category.entries());
        }
    }

    @Override
    protected Component title() {
        return pageTitle("shop.editor.title");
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

        // Base prices come from the entry itself, while the factor and live prices come from
        // core.shop().prices(). The factor is printed with two decimals in Locale.ROOT, e.g. 1.25.
        List<Component> lore = new ArrayList<>(lore("shop.editor.entry-lore",
                "id", entry.id(),
                "category", entry.category(),
                "buy", currency.format(entry.baseBuy(), locale),
                "sell", currency.format(entry.baseSell(), locale),
                "factor", String.format(Locale.ROOT, "%.2f", core.shop().prices().factor(entry)),
                "live-buy", currency.format(core.shop().prices().buyPrice(entry), locale),
                "live-sell", currency.format(core.shop().prices().sellPrice(entry), locale)));

        set(slot, ItemBuilder.copy(entry.template())
                        .name(text("shop.editor.entry-name", "item", Items.name(entry.template()), "id", entry.id()))
                        .lore(lore).build(),
                event -> {
                    // Left-click sets the buy price, right-click the sell price.
                    boolean buying = !event.isRightClick();
                    // Any click that is not a right-click, including middle and shift-left clicks,
                    // edits the buy price.
                    askPrice(entry, buying);
                });
    }

    private void askPrice(ShopEntry entry, boolean buying) {
        click();
        String question = core.messages().plain(text(buying ? "shop.editor.ask-buy" : "shop.editor.ask-sell",
                "item", Items.name(entry.template())));
        // The prompt is seeded with toPlainString, so a value such as 1E+3 appears as 1000.
        BigDecimal current = buying ? entry.baseBuy() : entry.baseSell();

        // The second callback reopens the editor without writing anything.
        core.input().request(viewer, question, current.toPlainString(), raw -> {
            BigDecimal value = NumberUtil.parseAmount(raw, null);
            // A null parse result and negative values are rejected, but zero passes, so a base
            // price can be set to 0.
            if (value == null || value.signum() < 0) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
                openLater(this);
                return;
            }
            // Only the chosen side gets the value; the argument for the other side is null.
            boolean written = buying
                    ? core.shop().writePrice(entry, value, null)
                    : core.shop().writePrice(entry, null, value);
            core.messages().send(viewer,
                    written ? "shop.editor.saved" : "shop.editor.save-failed",
                    "item", Items.name(entry.template()),
                    "price", value.toPlainString());
            // The filter category is fetched again by id before the rebuild, while an unfiltered
            // view stays null.
            category = category == null ? null : core.shop().catalog().category(category.id());
            rebuild();
            openLater(this);
        }, () -> openLater(this));
    }

    @Override
    protected void decorate() {
        // [bottom-left] filter by category
        int bottom = (rows() - 1) * 9;
        set(bottom + 2, ItemBuilder.of(Material.BOOKSHELF)
                .name(text("shop.editor.filter-title"))
                .lore(lore("shop.editor.filter-lore",
                        "category", category == null
                                ? core.messages().plain(text("shop.editor.all"))
                                : category.id())).hideAll().build(), event -> {
            // Cycle: all -> each category -> all
            List<ShopCategory> all = new ArrayList<>(core.shop().catalog().categories().values());
            // With no categories the filter button does nothing.
            if (all.isEmpty()) return;
            // indexOf gives -1 when there is no filter or the category is not in the list, which
            // restarts at the first category. With three categories: none -> 0, 0 -> 1, 1 -> 2, 2
            // -> none, since 3 >= 3.
            int index = category == null ? -1 : all.indexOf(category);
            category = (index + 1) >= all.size() ? null : all.get(index + 1);
            rebuild();
            // The page goes back to 0 because the new list may have fewer pages than the current
            // index.
            page = 0;
            click();
            reopen();
        });

        // [bottom-right] reload the shop
        set(bottom + 6, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("shop.editor.reload-title"))
                .lore(lore("shop.editor.reload-lore")).hideAll().build(), event -> {
            core.shop().load();
            // After the load the filter is reset to all entries and the list is rebuilt from the
            // reloaded catalog. The message reports the shop's entry count at that point.
            category = null;
            rebuild();
            success();
            core.messages().send(viewer, "shop.editor.reloaded",
                    "items", String.valueOf(core.shop().entryCount()));
            reopen();
        });
    }
}
