/*
 * Shows the viewer's pending market claims in a six-row paginated menu and lets them collect one
 * claim or all of them. Opening draws the menu at once, then fetches the claims on an async task
 * and applies them on the viewer's entity scheduler before redrawing. Every collect click reloads
 * the list the same way. While a fetch is pending, the empty-state slot shows a loading clock
 * instead of the empty chest.
 */
package net.lorletix.economy.market.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.market.MarketService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class CollectionMenu extends PaginatedMenu {

    /**
     * Cleared and refilled on each load; total() reports its size to the paginator, and drawEntry
     * reads from it by index.
     */
    private final List<MarketService.ClaimRow> rows = new ArrayList<>();
    /**
     * Starts true because the first draw happens before the async fetch returns, so that draw
     * shows the loading icon rather than the "empty" notice.
     */
    private boolean loading = true;

    public CollectionMenu(EconomyCore core, Player viewer) { super(core, viewer); }

    @Override protected Component title() { return text("market.claims-menu-title"); }
    @Override protected int rows() { return 6; }

    @Override
    public void open() {
        // Drawing first keeps the menu visible at once; load() redraws it when the data arrives.
        super.open();
        load();
    }

    private void load() {
        loading = true;
        core.scheduler().async(() -> {
            List<MarketService.ClaimRow> loaded = core.market()
                    .claimsOf(viewer.getUniqueId().toString());
            // The result is applied on the viewer's scheduler rather than the async thread, so the
            // list swap and redraw run where the menu is drawn.
            core.scheduler().entity(viewer, () -> {
                rows.clear();
                rows.addAll(loaded);
                loading = false;
                refresh();
            });
        });
    }

    @Override protected int total() { return rows.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        MarketService.ClaimRow row = rows.get(index);
        // Age is the current time minus the claim's creation time; a claim created 90000 ms ago
        // becomes a 90 s Duration for compact(). The reason key swaps ':' for '-', so reason "a:b"
        // looks up "market.reason.a-b".
        String age = TimeUtil.compact(Duration.ofMillis(
                System.currentTimeMillis() - row.createdAt()));
        set(slot, ItemBuilder.copy(row.item())
                .name(text("market.claim-name",
                        "item", Items.name(row.item()),
                        "amount", String.valueOf(row.item().getAmount())))
                .lore(lore("market.claim-lore",
                        "reason", core.messages().plain(text("market." +
                                "reason." + row.reason().replace(':', '-'))),
                        "age", age))
                .build(), event -> {
            // A false result from collect is reported as lack of inventory space; either way, the
            // list reloads to match the store.
            if (core.market().collect(viewer, row)) {
                success();
                core.messages().send(viewer, "market.collected",
                        "item", Items.name(row.item()));
            } else {
                error();
                core.messages().send(viewer, "market.no-space");
            }
            load();
        });
    }

    /**
     * The notice sits in the centre of the middle row: 6 / 2 * 9 + 4 = slot 31.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(loading
                        ? Material.CLOCK : Material.ENDER_CHEST)
                .name(text(loading ? "common.loading" : "market.claims-empty-title"))
                .lore(loading ? java.util.List.of() : lore("market.claims-empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        // The collect-all button appears only with two or more claims, in bottom-row slot (6 - 1)
        // * 9 + 6 = 51.
        if (rows.size() < 2) return;
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.CHEST)
                .name(text("market.collect-all-title"))
                .lore(lore("market.collect-all-lore"))
                .hideAll().build(), event -> {
            int taken = 0;
            // Iterates over a copy and stops at the first claim that cannot be collected, so later
            // claims are not tried; taken counts only the successes.
            for (MarketService.ClaimRow row : new ArrayList<>(rows)) {
                if (!core.market().collect(viewer, row)) break;
                taken++;
            }
            // If not even the first claim fits, the player gets the no-space message instead of a
            // count.
            if (taken > 0) {
                success();
                core.messages().send(viewer, "market.collected-many",
                        "count", String.valueOf(taken));
            } else {
                error();
                core.messages().send(viewer, "market.no-space");
            }
            load();
        });
    }
}
