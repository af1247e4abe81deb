/*
 * Lists the district's plots as a paginated shop menu, with one icon per plot coloured by its
 * state. The constructor reads the layout and builds a sorted plot list. total() and drawEntry()
 * read that list while PaginatedMenu pages through it, and decorate() adds two buttons to the
 * bottom row. The free-only filter button is the only thing that rebuilds the list: it flips
 * onlyFree, reloads, resets to the first page and reopens. Clicking a plot opens its PlotMenu with
 * this menu as parent, and the player head opens MyShopsMenu the same way.
 */
package net.lorletix.economy.district.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Shop-Ansicht: ein Eintrag je Plot, Material nach Status gewaehlt.
 */
public final class DistrictMenu extends PaginatedMenu {

    /**
     * Layout section read once in the constructor. rows() and frameMaterial() fall back to 6 rows
     * and black glass panes when it holds no value.
     */
    private final MenuLayout layout;
    /**
     * Filtered and sorted copy of the district's plots. Only reloadPlots() refills it, so district
     * changes appear only after the filter is toggled or a new menu is created.
     */
    private final List<Plot> plots = new ArrayList<>();
    private boolean onlyFree;

    public DistrictMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.layout("district", "main");
        // Must run after the layout is set and before drawing, because total() and drawEntry()
        // read only this list.
        reloadPlots();
    }

    private void reloadPlots() {
        plots.clear();
        for (Plot plot : core.district().plots()) {
            if (onlyFree && !plot.free()) continue;
            plots.add(plot);
        }
        // Free plots come first, rented plots second and all others last, with ties broken by
        // ascending rent. For example, a free plot at 50, a rented one at 20 and a free one at 10
        // sort as free 10, free 50, rented 20.
        plots.sort(Comparator
                .comparingInt((Plot plot) -> plot.free() ? 0 : plot.rented() ? 1 : 2)
                .thenComparing(Plot::rent, Comparator.naturalOrder()));
    }

    @Override
    protected Component title() {
        return pageTitle("district.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected int total() {
        return plots.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Plot plot = plots.get(index);
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        var tier = core.district().tier(plot.tier());

        // The switch expression has no default, so it covers every State constant. Rented plots
        // use their tier icon, or an oak door when the tier id is unknown.
        Material material = switch (plot.state()) {
            case FREE -> Material.LIME_STAINED_GLASS;
            case EXPIRED -> Material.GRAY_STAINED_GLASS;
            case RENTED -> tier == null ? Material.OAK_DOOR : tier.icon();
        };

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.addAll(lore("district.plot-lore-common",
                "tier", tier == null ? plot.tier() : tier.display(),
                "rent", currency.format(plot.rent(), locale),
                "period", TimeUtil.compact(Duration.ofHours(plot.periodHours())),
                "showcases", String.valueOf(core.district().showcasesOf(plot.id()).size()),
                "max", String.valueOf(plot.maxShowcases()),
                "size", plot.size()));
        lore.add(Component.empty());
        switch (plot.state()) {
            case FREE -> lore.addAll(lore("district.plot-lore-free"));
            case RENTED -> lore.addAll(lore("district.plot-lore-rented",
                    "owner", plot.ownerName() == null ? "?" : plot.ownerName(),
                    "shop", plot.shopName(),
                    "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft()))));
            case EXPIRED -> lore.addAll(lore("district.plot-lore-expired",
                    "owner", plot.ownerName() == null ? "?" : plot.ownerName()));
        }

        set(slot, ItemBuilder.of(material)
                .name(text("district.plot-name",
                        "plot", plot.display(),
                        "state", core.messages().plain(text(
                                "district.state." + plot.state().name().toLowerCase(Locale.ROOT)))))
                .lore(lore)
                .glow(plot.isOwner(viewer.getUniqueId()))
                .hideAll()
                .build(), event -> {
            click();
            // Opens the plot's detail page with this menu as parent, so that page's back button
            // returns here.
            openLater(new PlotMenu(core, viewer, plot).parent(this));
        });
    }

    /**
     * Puts the placeholder in the middle column of the middle row. With 6 rows the slot is 6 / 2 *
     * 9 + 4 = 31.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.COBWEB)
                .name(text("district.empty-title"))
                .lore(lore("district.empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        // First slot of the last row. With 6 rows this is 45, so the two buttons land at 47 and
        // 51.
        int bottom = (rows() - 1) * 9;

        set(bottom + 2, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("district.mine-title"))
                .lore(lore("district.mine-lore",
                        "count", String.valueOf(
                                core.district().plotsOf(viewer.getUniqueId().toString()).size()),
                        "limit", String.valueOf(core.district().limitOf(viewer)),
                        "next", core.district().nextExpiryText(viewer.getUniqueId().toString())))
                .hideAll().build(), event -> {
            click();
            openLater(new MyShopsMenu(core, viewer).parent(this));
        });

        set(bottom + 6, ItemBuilder.of(onlyFree ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(text(onlyFree ? "district.filter-free" : "district.filter-all"))
                .lore(lore("district.filter-lore"))
                .hideAll().build(), event -> {
            onlyFree = !onlyFree;
            reloadPlots();
            // Returns to the first page, because the rebuilt list can be shorter than the page
            // reached before.
            page = 0;
            click();
            reopen();
        });
    }
}
