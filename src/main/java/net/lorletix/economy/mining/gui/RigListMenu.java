/*
 * Paginated inventory menu that lists the viewer's rigs, using a copy of the list taken when the
 * menu is built. Each entry shows the rig's location, power state, stats and buffered output;
 * clicking it opens that rig's menu with this one as parent. A hopper in the bottom row collects
 * from every listed rig and repaints the menu. Rows and filler come from the "mining"/"main"
 * layout, with defaults when it has none.
 */
package net.lorletix.economy.mining.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.mining.MiningService;
import net.lorletix.economy.mining.Rig;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Every rig the viewer owns, with one-click collect down the hopper slot. */
public final class RigListMenu extends PaginatedMenu {

    private final MenuLayout layout;
    /**
     * Snapshot filled once in the constructor; rigs placed or removed later do not appear until a
     * new menu is built.
     */
    private final List<Rig> rigs = new ArrayList<>();

    public RigListMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.layout("mining", "main");
        this.rigs.addAll(core.mining().rigsOf(viewer.getUniqueId().toString()));
    }

    @Override
    protected Component title() {
        return text("mining.list-title");
    }

    @Override
    protected int rows() {
        // Defaults to 5 rows when the layout does not set "rows".
        return layout.rows("rows", 5);
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected int total() {
        // Tells the paginated base how many entries exist; drawEntry is given indexes into rigs.
        return rigs.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Rig rig = rigs.get(index);
        MiningService mining = core.mining();
        Rig.Stats stats = rig.stats(mining.registry());
        Currency currency = mining.currency();
        Locale locale = core.messages().locale(viewer);
        Asset asset = mining.asset();
        // Powered rigs show a furnace and unpowered ones a blast furnace. Hashrate is formatted to
        // two decimals and heat and wear to whole numbers. The icon glows while the rig's buffer
        // is above zero.
        BigDecimal hourly = mining.hourlyUnits(rig);
        set(slot, ItemBuilder.of(rig.powered() ? Material.FURNACE : Material.BLAST_FURNACE)
                .name(text("mining.list-entry",
                        "x", String.valueOf(rig.x()), "y", String.valueOf(rig.y()), "z", String.valueOf(rig.z()),
                        "state", core.messages().plain(text(rig.powered() ? "mining.state-on" : "mining.state-off"))))
                .lore(lore("mining.list-entry-lore",
                        "world", rig.worldName(),
                        "hashrate", String.format(Locale.ROOT, "%.2f", stats.hashrate()),
                        "hourly", hourly.toPlainString(), "symbol", asset == null ? "?" : asset.symbol(),
                        "buffer", rig.buffer().toPlainString(),
                        "cost", currency.format(mining.hourlyPowerCost(rig), locale),
                        "heat", String.format(Locale.ROOT, "%.0f", rig.heat()),
                        "wear", String.format(Locale.ROOT, "%.0f", rig.wear())))
                .glow(rig.buffer().signum() > 0)
                .hideAll().build(), event -> {
            click();
            // The rig menu gets this menu as parent and is opened through openLater rather than
            // directly.
            openLater(new RigMenu(core, viewer, rig).parent(this));
        });
    }

    /**
     * Centres the placeholder in the middle row: with 5 rows, (5 / 2) * 9 + 4 = 22, the fifth
     * column of the third row.
     */
    @Override
    protected void drawEmpty() {
        set((rows() / 2) * 9 + 4, ItemBuilder.of(Material.FURNACE)
                .name(text("mining.list-empty-title"))
                .lore(lore("mining.list-empty-lore"))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        MiningService mining = core.mining();
        Asset asset = mining.asset();
        // The amount pending is summed from the rigs' buffers at draw time.
        BigDecimal pending = BigDecimal.ZERO;
        for (Rig rig : rigs) {
            pending = pending.add(rig.buffer());
        }
        // Copied into a variable that is never reassigned so the click handler can capture it. The
        // hopper goes in the seventh column of the bottom row: with 5 rows, (5 - 1) * 9 + 6 = 42.
        BigDecimal total = pending;
        set((rows() - 1) * 9 + 6,
                ItemBuilder.of(Material.HOPPER)
                        .name(text("mining.collect-all-title", "amount", pending.toPlainString()))
                        .lore(lore("mining.collect-all-lore", "symbol", asset == null ? "?" : asset.symbol(), "rigs", String.valueOf(rigs.size())))
                        .hideAll().build(),
                event -> {
                    // This tests the total from the last draw, not the rigs' current buffers.
                    if (total.signum() <= 0) {
                        error();
                        core.messages().send(viewer, "mining.nothing-to-collect");
                        return;
                    }
                    BigDecimal done = BigDecimal.ZERO;
                    for (Rig rig : rigs) {
                        // The message reports the sum of what collect actually returned, which can
                        // differ from the pending amount shown on the hopper.
                        done = done.add(mining.collect(viewer, rig));
                    }
                    bigSuccess();
                    core.messages().send(viewer, "mining.collected", "amount", done.toPlainString(), "symbol", asset == null ? "?" : asset.symbol());
                    // Repaint so the shown amounts reflect the collection.
                    refresh();
                });
    }
}
