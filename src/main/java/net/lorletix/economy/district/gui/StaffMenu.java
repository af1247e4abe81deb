/*
 * Lists and edits the staff of one plot as paged player heads, kept as UUID strings in the plot's
 * staff collection. Clicking a head removes that member, and the add button asks for a name
 * through core.input() and resolves it to a UUID. Both paths require manages() to pass at click
 * time, and adding checks it again when the name arrives. After a change the plot is saved and the
 * local list is refilled from plot.staff().
 */
package net.lorletix.economy.district.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.economy.Account;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The staff of one plot.
 *
 * <p>A player is added by name: an online player is matched first, otherwise the
 * account with that name.
 */
public final class StaffMenu extends PaginatedMenu {

    private final Plot plot;
    /**
     * A local copy of plot.staff() used for paging; it is refilled after every change so page
     * indexes match what was just saved.
     */
    private final List<String> staff = new ArrayList<>();

    public StaffMenu(EconomyCore core, Player viewer, Plot plot) {
        super(core, viewer);
        this.plot = plot;
        this.staff.addAll(plot.staff());
    }

    @Override
    protected Component title() {
        return text("district.staff-title", "plot", plot.display());
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected int total() {
        return staff.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        String uuid = staff.get(index);
        String name = core.accounts().nameOf(uuid);

        set(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(name)
                .name(text("district.staff-entry", "player", name))
                .lore(lore("district.staff-entry-lore"))
                .hideAll().build(), click -> {
            // One click removes the member with no confirmation step; only the owner or an admin
            // may do this.
            if (!manages()) return;
            plot.staff().remove(uuid);
            core.district().save(plot);
            staff.clear();
            staff.addAll(plot.staff());
            success();
            core.messages().send(viewer, "district.staff-removed", "player", name);
            refresh();
        });
    }

    private boolean manages() {
        // Stricter than the showcase check: plot staff can edit showcases but not this list. On
        // refusal it also closes the menu, so callers just return.
        if (plot.isOwner(viewer.getUniqueId()) || viewer.hasPermission("shadoweconomy.district.admin")) return true;
        error();
        core.messages().send(viewer, "district.failed.not-yours");
        close();
        return false;
    }

    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.PLAYER_HEAD)
                .name(text("district.staff-empty-title"))
                .lore(lore("district.staff-empty-lore"))
                .hideAll().build());
    }

    /**
     * The add button sits at slot (4 - 1) * 9 + 6 = 33.
     */
    @Override
    protected void decorate() {
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("district.staff-add"))
                .lore(lore("district.staff-add-lore"))
                .hideAll().build(), click -> {
            click();
            if (!manages()) return;

            core.input().request(viewer, core.messages().plain(text("district.ask-staff")), raw -> {
                if (!manages()) return;

                // An exact-name match among online players wins. Only when none is found does the
                // account lookup run, and an owner id that Ids.parse can't turn into a UUID counts
                // as an unknown player.
                Player target = Bukkit.getPlayerExact(raw.trim());
                UUID uuid = target != null ? target.getUniqueId() : null;
                if (uuid == null) {
                    Account account = core.accounts().findByName(raw.trim());
                    uuid = account == null ? null : Ids.parse(account.owner());
                }

                if (uuid == null) {
                    core.messages().send(viewer, "command.unknown-player", "name", raw);
                    openLater(this);
                    return;
                }

                // Stored as a UUID string, the same form drawEntry passes to nameOf when
                // rendering.
                plot.staff().add(uuid.toString());
                core.district().save(plot);
                staff.clear();
                staff.addAll(plot.staff());
                // The confirmation repeats the typed text rather than a resolved account name.
                core.messages().send(viewer, "district.staff-added", "player", raw);
                openLater(this);
            }, () -> openLater(this));
        });
    }
}
