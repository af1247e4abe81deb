/*
 * Lists the showcases on one plot as paged entries, each showing its item, prices, bundle, stock,
 * sales and block position. The list is refilled from the district service in the constructor and
 * again at every build, so returning after an edit or removal shows current data. Clicking an
 * entry opens ShowcaseEditorMenu with this menu as its parent, so the editor's back button comes
 * here. The add button only closes the menu and sends instructions.
 */
package net.lorletix.economy.district.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.district.Showcase;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The showcases standing on one plot and what each is doing.
 */
public final class ShowcaseListMenu extends PaginatedMenu {

    private final Plot plot;
    /**
     * The snapshot that total and drawEntry read; the indexes passed to drawEntry refer to this
     * list as filled by the last build.
     */
    private final List<Showcase> showcases = new ArrayList<>();

    public ShowcaseListMenu(EconomyCore core, Player viewer, Plot plot) {
        super(core, viewer);
        this.plot = plot;
        reloadShowcases();
    }

    private void reloadShowcases() {
        showcases.clear();
        showcases.addAll(core.district().showcasesOf(plot.id()));
    }

    @Override
    protected void build() {
        // Reloading before super.build keeps total and the drawn entries in step with the current
        // showcases.
        reloadShowcases();
        super.build();
    }

    @Override
    protected Component title() {
        return text("district.showcases-title", "plot", plot.display());
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected int total() {
        return showcases.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Showcase showcase = showcases.get(index);
        Currency currency = core.currencies().get(showcase.currency());
        Locale locale = core.messages().locale(viewer);
        // A selling showcase counts as out when its stock can't cover one bundle, e.g. stock 3
        // with bundle 8; it then gets the empty lore and a glow. A showcase that only buys is
        // never marked out.
        boolean out = showcase.sells() && showcase.stock() < showcase.bundle();

        set(slot, ItemBuilder.copy(showcase.item())
                .amount(Math.max(1, Math.min(64, showcase.bundle())))
                .name(text("district.showcase-name", "item", Items.name(showcase.item())))
                .lore(lore(out ? "district.showcase-lore-empty" : "district.showcase-lore",
                        "buy", showcase.sells() ? currency.format(showcase.buyPrice(), locale) : "-",
                        "sell", showcase.buys() ? currency.format(showcase.sellPrice(), locale) : "-",
                        "bundle", String.valueOf(showcase.bundle()),
                        "stock", String.valueOf(showcase.stock()),
                        "sold", String.valueOf(showcase.sold()),
                        "revenue", currency.format(showcase.revenue(), locale),
                        "x", String.valueOf((int) showcase.x()),
                        "y", String.valueOf((int) showcase.y()),
                        "z", String.valueOf((int) showcase.z())))
                .glow(out)
                .build(), click -> {
            click();
            // The parent link lets the editor's back button return to this list, which reloads its
            // showcases on the next build.
            openLater(new ShowcaseEditorMenu(core, viewer, plot, showcase).parent(this));
        });
    }

    /**
     * The placeholder sits in the middle row at 5 / 2 * 9 + 4 = 22, using integer division.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.ITEM_FRAME)
                .name(text("district.showcases-empty-title"))
                .lore(lore("district.showcases-empty-lore"))
                .hideAll().build());
    }

    /**
     * The add button sits at slot (5 - 1) * 9 + 6 = 42 and shows the current count against the
     * plot's maximum; it doesn't enforce that limit itself.
     */
    @Override
    protected void decorate() {
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.ITEM_FRAME)
                .name(text("district.showcase-add"))
                .lore(lore("district.showcase-add-lore",
                        "count", String.valueOf(showcases.size()),
                        "max", String.valueOf(plot.maxShowcases())))
                .hideAll().build(), click -> {
            close();
            core.messages().send(viewer, "district.showcase-how");
        });
    }
}
