/*
 * Shows the viewer's own plots, one entry each, on a fixed five-row paginated menu. Each entry
 * lists revenue, remaining time, rent, showcase stock and the auto-renew flag. The plot list is
 * copied once in the constructor and is not reloaded while the menu stays open. Each entry opens
 * the plot's PlotMenu with this menu as parent.
 */
package net.lorletix.economy.district.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.district.Showcase;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Uebersicht aller eigenen Laeden inklusive Einnahmen. */
public final class MyShopsMenu extends PaginatedMenu {

    private final List<Plot> plots = new ArrayList<>();

    public MyShopsMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        // Plots are looked up by the viewer's UUID in string form.
        plots.addAll(core.district().plotsOf(viewer.getUniqueId().toString()));
    }

    @Override
    protected Component title() {
        return text("district.mine-menu-title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected int total() {
        return plots.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        // The icon is the tier icon, or an oak door for an unknown tier. Expired plots glow so
        // they stand out among the owner's plots.
        Plot plot = plots.get(index);
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        var tier = core.district().tier(plot.tier());

        int stocked = 0;
        int empty = 0;
        // A showcase counts as stocked when it holds at least one full bundle. With bundle 4,
        // stock 3 counts as empty and stock 4 as stocked.
        for (Showcase showcase : core.district().showcasesOf(plot.id())) {
            if (showcase.stock() >= showcase.bundle()) {
                stocked++;
            } else {
                empty++;
            }
        }

        set(slot, ItemBuilder.of(tier == null ? Material.OAK_DOOR : tier.icon())
                .name(text("district.plot-name",
                        "plot", plot.display(),
                        "state", core.messages().plain(text(
                                "district.state." + plot.state().name().toLowerCase(Locale.ROOT)))))
                .lore(lore("district.mine-entry-lore",
                        "shop", plot.shopName(),
                        "revenue", currency.format(plot.revenue(), locale),
                        "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())),
                        "rent", currency.format(plot.rent(), locale),
                        "stocked", String.valueOf(stocked),
                        "empty", String.valueOf(empty),
                        "auto", plot.autoRenew()
                                ? core.messages().plain(text("common.yes-word"))
                                : core.messages().plain(text("common.no-word"))))
                .glow(plot.state() == Plot.State.EXPIRED)
                .hideAll().build(), event -> {
            click();
            openLater(new PlotMenu(core, viewer, plot).parent(this));
        });
    }

    /**
     * Centred placeholder. With the fixed 5 rows the slot is 5 / 2 * 9 + 4 = 22.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text("district.mine-empty-title"))
                .lore(lore("district.mine-empty-lore"))
                .hideAll().build());
    }
}
