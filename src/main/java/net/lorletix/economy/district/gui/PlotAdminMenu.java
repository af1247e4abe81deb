/*
 * Admin tool page for one plot on four rows. It holds an info sheet, one button per tier, and
 * buttons to set the door, set the spawn, evict the tenant, delete the plot and go back. Changes
 * go straight to the Plot object and are persisted through the district service. Tier and door
 * changes call refresh() so the sheet and the tier glow show the new values. Evicting and deleting
 * first open a ConfirmMenu whose cancel action reopens this menu.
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
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Werkzeugmenue fuer Admins: Tarif, Tuer, Spawn, Raeumen und Loeschen eines Plots. */
public final class PlotAdminMenu extends Menu {

    /**
     * The plot being edited. Every button acts on this same instance.
     */
    private final Plot plot;

    public PlotAdminMenu(EconomyCore core, Player viewer, Plot plot) {
        super(core, viewer);
        this.plot = plot;
    }

    @Override
    protected Component title() {
        return text("district.admin-title", "plot", plot.display());
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        Currency currency = core.currencies().get(plot.currency());
        Locale locale = core.messages().locale(viewer);
        // Null when the plot's tier id matches no tier. The info sheet then shows the raw id.
        var tier = core.district().tier(plot.tier());

        // Infoblatt
        set(4, ItemBuilder.of(Material.PAPER)
                .name(text("district.admin-info-title", "plot", plot.display()))
                .lore(lore("district.admin-info-lore",
                        "world", plot.worldName(),
                        "size", plot.size(),
                        "min", plot.minX() + " " + plot.minY() + " " + plot.minZ(),
                        "max", plot.maxX() + " " + plot.maxY() + " " + plot.maxZ(),
                        "tier", tier == null ? plot.tier() : tier.display(),
                        "rent", currency.format(plot.rent(), locale),
                        "period", TimeUtil.compact(java.time.Duration.ofHours(plot.periodHours())),
                        "owner", plot.ownerName() == null ? "-" : plot.ownerName(),
                        "regions", String.join(", ", core.regions().regionsAt(plot.visitLocation()))))
                .hideAll().build());

        // Tarif umschalten
        int slot = 19;
        // Tier buttons fill slots 19 to 25 in the order the tier map returns them. A tier past the
        // seventh gets no button.
        for (var candidate : core.district().tiers().values()) {
            if (slot > 25) break;
            // Compares ids, so the plot's current tier glows.
            boolean current = candidate.id().equals(plot.tier());
            // Takes the current slot and advances the counter for the next tier.
            int tierSlot = slot++;
            set(tierSlot, ItemBuilder.of(candidate.icon())
                    .name(text("district.admin-tier", "tier", candidate.display()))
                    .lore(lore("district.admin-tier-lore",
                            "rent", currency.format(candidate.rent(), locale),
                            "period", TimeUtil.compact(java.time.Duration.ofHours(candidate.periodHours())),
                            "showcases", String.valueOf(candidate.maxShowcases())))
                    .glow(current)
                    .hideAll().build(), event -> {
                // The tier is applied through the district service. refresh() then rebuilds the
                // page so the glow and the info sheet follow the new tier.
                core.district().applyTier(plot, candidate);
                success();
                core.messages().send(viewer, "district.admin-tier-applied",
                        "plot", plot.display(), "tier", candidate.display());
                refresh();
            });
        }

        // Tuer setzen: anvisierter Block in bis zu 8 Bloecken Entfernung
        set(29, ItemBuilder.of(Material.OAK_DOOR)
                .name(text("district.admin-door"))
                .lore(lore("district.admin-door-lore"))
                .hideAll().build(), event -> {
            // Bukkit returns null when no block lies within 8 blocks along the viewer's line of
            // sight. The door is then left unchanged.
            Block target = viewer.getTargetBlockExact(8);
            if (target == null) {
                error();
                core.messages().send(viewer, "district.admin-look-at-block");
                return;
            }
            // Only the block coordinates are stored before the plot is saved.
            plot.door(target.getX(), target.getY(), target.getZ());
            core.district().save(plot);
            success();
            core.messages().send(viewer, "district.admin-door-set");
            refresh();
        });

        // Spawn auf Standort
        set(30, ItemBuilder.of(Material.ENDER_PEARL)
                .name(text("district.admin-spawn"))
                .lore(lore("district.admin-spawn-lore"))
                .hideAll().build(), event -> {
            // Uses the admin's current location as the plot's spawn. No refresh follows.
            plot.spawn(viewer.getLocation());
            core.district().save(plot);
            success();
            core.messages().send(viewer, "district.admin-spawn-set");
        });

        // Eviction is offered only for plots that are not free.
        if (!plot.free()) {
            set(32, ItemBuilder.of(Material.BARRIER)
                    .name(text("district.admin-evict"))
                    .lore(lore("district.admin-evict-lore",
                            "owner", plot.ownerName() == null ? "-" : plot.ownerName()))
                    .hideAll().build(), event -> {
                click();
                // Copied into a mutable list before being handed to the confirm menu.
                List<Component> details = new ArrayList<>(lore("district.admin-evict-confirm-lore"));
                openLater(new ConfirmMenu(core, viewer,
                        text("district.admin-evict-confirm"), details,
                        () -> {
                            // Runs only after the admin confirms. The cancel action reopens this
                            // menu.
                            core.district().release(plot, true);
                            core.messages().send(viewer, "district.admin-evicted", "plot", plot.display());
                        },
                        () -> openLater(this)));
            });
        }

        set(33, ItemBuilder.of(Material.LAVA_BUCKET)
                .name(text("district.admin-delete"))
                .lore(lore("district.admin-delete-lore"))
                .hideAll().build(), event -> {
            click();
            openLater(new ConfirmMenu(core, viewer,
                    text("district.admin-delete-confirm"), lore("district.admin-delete-confirm-lore"),
                    () -> {
                        // Same confirm flow as eviction, with the deletion done by the district
                        // service.
                        core.district().deletePlot(plot);
                        core.messages().send(viewer, "district.admin-deleted", "plot", plot.display());
                    },
                    () -> openLater(this)));
        });

        set((rows() - 1) * 9 + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back"))
                .hideAll().build(), event -> {
            // Without a parent the button is a barrier labelled close, otherwise an oak door
            // labelled back, and both call back(). With 4 rows it sits at slot 3 * 9 + 4 = 31.
            click();
            back();
        });
    }
}
