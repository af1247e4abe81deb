/*
 * Detail page for one plot, whose buttons depend on state, ownership and the admin permission.
 * build() always shows the info sheet and the back button, and taken plots also get a visit
 * button. Free plots get a rent button. Taken plots seen by the owner or an admin get showcase,
 * renew, auto-renew, rename and staff buttons, plus a reopen button when an expired plot is viewed
 * by its owner. Clicks that change the plot recheck rights through manages() when clicked, and
 * rent and renew results go through report() for the feedback sound and message.
 */
package net.lorletix.economy.district.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.district.Showcase;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Detailseite eines Plots. Je nach Status, Besitz und Berechtigung
 * erscheinen unterschiedliche Aktionen.
 */
public final class PlotMenu extends Menu {

    /**
     * The plot shown. The menu, its child menus and its callbacks all act on this one instance.
     */
    private final Plot plot;

    public PlotMenu(EconomyCore core, Player viewer, Plot plot) {
        super(core, viewer);
        this.plot = plot;
    }

    @Override
    protected Component title() {
        return text("district.plot-title", "plot", plot.display());
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        var tier = core.district().tier(plot.tier());
        // Ownership and permission are read once per build. The buttons they unlock check again
        // through manages() when clicked.
        boolean mine = plot.isOwner(viewer.getUniqueId());
        plot.isStaff(viewer.getUniqueId());
        boolean admin = viewer.hasPermission("shadoweconomy.district.admin");
        // Fetched once and used both for the info count and for the showcase button.
        List<Showcase> showcases = core.district().showcasesOf(plot.id());

        // Infoblatt in der Mitte
        List<Component> infoLore = new ArrayList<>();
        infoLore.add(Component.empty());
        infoLore.addAll(lore("district.plot-info",
                "tier", tier == null ? plot.tier() : tier.display(),
                "rent", currency.format(plot.rent(), locale),
                "period", TimeUtil.compact(Duration.ofHours(plot.periodHours())),
                "size", plot.size(),
                "showcases", String.valueOf(showcases.size()),
                "max", String.valueOf(plot.maxShowcases()),
                "state", core.messages().plain(text("district.state." + plot.state().name().toLowerCase(Locale.ROOT)))));
        // Tenant details are appended only for plots that are not free.
        if (!plot.free()) {
            infoLore.add(Component.empty());
            infoLore.addAll(lore("district.plot-tenant",
                    "owner", plot.ownerName() == null ? "?" : plot.ownerName(),
                    "shop", plot.shopName(),
                    "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())),
                    "revenue", currency.format(plot.revenue(), locale)));
        }
        set(13, ItemBuilder.of(tier == null ? Material.OAK_DOOR : tier.icon())
                .name(text("district.plot-name",
                        "plot", plot.display(),
                        "state", core.messages().plain(text("district.state." + plot.state().name().toLowerCase(Locale.ROOT)))))
                .lore(infoLore)
                .hideAll().build());

        // Free plots get only the rent button. It shows the viewer's balance in the plot's
        // currency and asks for confirmation before renting.
        if (plot.free()) {
            set(29, ItemBuilder.of(Material.EMERALD_BLOCK)
                    .name(text("district.rent-button", "rent", currency.format(plot.rent(), locale)))
                    .lore(lore("district.rent-lore",
                            "period", TimeUtil.compact(Duration.ofHours(plot.periodHours())),
                            "showcases", String.valueOf(plot.maxShowcases()),
                            "balance", currency.format(core.economy().balance(viewer.getUniqueId().toString(), currency.id()), locale)))
                    .hideAll().build(), event -> confirmRent());
        } else if (mine || admin) {
            set(28, ItemBuilder.of(Material.CHEST)
                    .name(text("district.showcases-button"))
                    .lore(lore("district.showcases-lore",
                            "count", String.valueOf(showcases.size()),
                            "max", String.valueOf(plot.maxShowcases())))
                    .hideAll().build(), event -> {
                // Rights are checked again at click time. On failure manages() closes the menu and
                // nothing opens.
                if (!manages()) return;
                click();
                openLater(new ShowcaseListMenu(core, viewer, plot).parent(this));
            });

            set(29, ItemBuilder.of(Material.CLOCK)
                    .name(text("district.renew-button", "rent", currency.format(plot.rent(), locale)))
                    .lore(lore("district.renew-lore",
                            "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())),
                            "period", TimeUtil.compact(Duration.ofHours(plot.periodHours()))))
                    .hideAll().build(), event -> renew());

            set(30, ItemBuilder.of(plot.autoRenew() ? Material.LIME_DYE : Material.GRAY_DYE)
                    .name(text(plot.autoRenew() ? "district.auto-on" : "district.auto-off"))
                    .lore(lore("district.auto-lore"))
                    .hideAll().build(), event -> {
                if (!manages()) return;
                // Flips the flag, saves it and rebuilds the page so the dye colour and label match
                // the new value.
                plot.autoRenew(!plot.autoRenew());
                core.district().save(plot);
                click();
                refresh();
            });

            set(32, ItemBuilder.of(Material.NAME_TAG)
                    .name(text("district.rename-button"))
                    .lore(lore("district.rename-lore", "name", plot.shopName()))
                    .hideAll().build(), event -> {
                if (manages()) rename();
            });

            set(33, ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(text("district.staff-button"))
                    .lore(lore("district.staff-lore", "count", String.valueOf(plot.staff().size())))
                    .hideAll().build(), event -> {
                if (!manages()) return;
                click();
                openLater(new StaffMenu(core, viewer, plot).parent(this));
            });

            // Reopen is offered only to the owner, not to an admin, and calls the same renew() as
            // the renew button. The grace shown is expiresAt plus the grace period minus now,
            // clamped at zero, with a missing expiry read as 0. For example, a plot that expired
            // an hour ago with a 24-hour grace period shows about 23 hours.
            if (plot.state() == Plot.State.EXPIRED && mine) {
                set(31, ItemBuilder.of(Material.BELL)
                        .name(text("district.reopen-button"))
                        .lore(lore("district.reopen-lore",
                                "rent", currency.format(plot.rent(), locale),
                                "grace", TimeUtil.compact(Duration.ofMillis(Math.max(0L,
                                        (plot.expiresAt() == null ? 0L : plot.expiresAt())
                                                + core.district().gracePeriodMillis() - System.currentTimeMillis())))))
                        .hideAll().build(), event -> renew());
            }
        }

        if (!plot.free()) {
            set(34, ItemBuilder.of(Material.ENDER_PEARL)
                    .name(text("district.visit-button"))
                    .lore(lore("district.visit-lore"))
                    .hideAll().build(), event -> {
                // A plot without a visit location only gets the error sound.
                Location where = plot.visitLocation();
                if (where == null) {
                    error();
                    return;
                }
                // The menu closes first, and the teleport is scheduled on the viewer with a delay
                // of 2. The visiting message is sent right away, before the teleport runs.
                close();
                core.scheduler().entityLater(viewer, () -> viewer.teleportAsync(where), 2L);
                core.messages().send(viewer, "district.visiting", "plot", plot.display());
            });
        }

        // Admins also get a tool button in the last slot, 5 * 9 - 1 = 44.
        if (admin) {
            set(rows() * 9 - 1, ItemBuilder.of(Material.COMMAND_BLOCK)
                    .name(text("district.admin-button"))
                    .lore(lore("district.admin-lore"))
                    .hideAll().build(), event -> {
                click();
                openLater(new PlotAdminMenu(core, viewer, plot).parent(this));
            });
        }

        set((rows() - 1) * 9 + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back"))
                .hideAll().build(), event -> {
            // Back button at slot 4 * 9 + 4 = 40. It closes when there is no parent, as after the
            // rent flow, and goes back otherwise.
            click();
            back();
        });
    }

    /**
     * Returns true for the owner or an admin. Otherwise it plays the error sound, sends the
     * not-yours message and closes the menu, so callers simply return on false.
     */
    private boolean manages() {
        if (plot.isOwner(viewer.getUniqueId()) || viewer.hasPermission("shadoweconomy.district.admin")) return true;
        error();
        core.messages().send(viewer, "district.failed.not-yours");
        close();
        return false;
    }

    /**
     * Opens a confirm page showing rent and period. On confirm the service rents the plot and a
     * new PlotMenu without parent opens, so its bottom button closes instead of going back. Cancel
     * reopens this menu, keeping its parent.
     */
    private void confirmRent() {
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        click();
        openLater(new ConfirmMenu(core, viewer,
                text("district.rent-confirm", "plot", plot.display()),
                lore("district.rent-confirm-lore",
                        "rent", currency.format(plot.rent(), locale),
                        "period", TimeUtil.compact(Duration.ofHours(plot.periodHours()))),
                () -> {
                    DistrictService.Outcome outcome = core.district().rent(viewer, plot);
                    report(outcome, "district.rented");
                    openLater(new PlotMenu(core, viewer, plot));
                },
                () -> openLater(this)));
    }

    /**
     * Shared by the renew and reopen buttons and has no manages() check of its own. The service's
     * Outcome is reported to the player, then the page is rebuilt.
     */
    private void renew() {
        DistrictService.Outcome outcome = core.district().renew(viewer, plot);
        report(outcome, "district.renewed");
        refresh();
    }

    /**
     * Asks for the new shop name, with the current name as default. Cancel reopens this menu.
     */
    private void rename() {
        click();
        String question = core.messages().plain(text("district.ask-name"));
        core.input().request(viewer, question, plot.shopName(), raw -> {
            // Rights are checked again once the answer arrives, before anything is changed.
            if (!manages()) return;
            // Names are cut to 32 characters, so a 40-character answer keeps its first 32.
            plot.shopName(raw.length() > 32 ? raw.substring(0, 32) : raw);
            core.district().save(plot);
            core.messages().send(viewer, "district.renamed", "name", plot.shopName());
            openLater(this);
        }, () -> openLater(this));
    }

    /**
     * On OK it plays the big success sound and sends okKey with plot, rent and remaining time, all
     * read after the service call. Any other outcome maps to a failure key built from its constant
     * name, lowercased with underscores turned into hyphens, so a constant A_B sends
     * district.failed.a-b.
     */
    private void report(DistrictService.Outcome outcome, String okKey) {
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        if (outcome == DistrictService.Outcome.OK) {
            bigSuccess();
            core.messages().send(viewer, okKey,
                    "plot", plot.display(),
                    "rent", currency.format(plot.rent(), locale),
                    "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())));
        } else {
            error();
            core.messages().send(viewer, "district.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }
}
