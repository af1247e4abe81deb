/*
 * Draws a five-row inventory dashboard for one rig and turns clicks on it into MiningService
 * calls. build() reads the rig and a single stats snapshot, then places the chassis slots, a GPU
 * row of seven, the dashboard card, the power and collect buttons and a close button. Each click
 * handler calls MiningService first, then sends a message and plays a sound that depend on the
 * outcome, and then calls refresh(). The rig field is the state all handlers share. Items leave
 * the player's cursor, hand or clicked stack only after install returns OK, so a failed install
 * never costs an item.
 */
package net.lorletix.economy.mining.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.mining.ComponentType;
import net.lorletix.economy.mining.MiningService;
import net.lorletix.economy.mining.Rig;
import net.lorletix.economy.mining.RigPart;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The dashboard of one deployed rig: a slot grid mirrors the chassis (all 7 GPU
 * slots appear, locked ones drawn as red panes), a performance card with live
 * throughput and heat, and POWER and COLLECT controls for the output that
 * accumulates in the rig's buffer.
 */
public final class RigMenu extends Menu {

    /**
     * In a nine-wide grid, 10–13 are row one, columns one to four. GPU_START 19 is row two, column
     * one, so the seven GPU positions run from 19 to 25.
     */
    private static final int SLOT_MAINBOARD = 10;
    private static final int SLOT_CPU = 11;
    private static final int SLOT_PSU = 12;
    private static final int SLOT_COOLING = 13;
    private static final int GPU_START = 19;

    /**
     * The rig being viewed. Every handler mutates it through MiningService and reads it back on
     * the next draw.
     */
    private final Rig rig;

    public RigMenu(EconomyCore core, Player viewer, Rig rig) {
        super(core, viewer);
        this.rig = rig;
    }

    @Override
    protected Component title() {
        return text("mining.rig-title", "x", String.valueOf(rig.x()), "y", String.valueOf(rig.y()),
            "z", String.valueOf(rig.z()));
    }

    @Override
    protected int rows() {
        // Five rows give 45 positions, so the close button at (rows - 1) * 9 + 4 = 40 is the
        // centre of the bottom row.
        return 5;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        MiningService mining = core.mining();
        // Computed once per build. The GPU count, hashrate, power, capacity and overload flag all
        // come from this snapshot.
        Rig.Stats stats = rig.stats(mining.registry());
        Currency currency = mining.currency();
        Locale locale = core.messages().locale(viewer);
        Asset asset = mining.asset();

        // Chassis row.
        slot(SLOT_MAINBOARD, ComponentType.MAINBOARD, rig.mainboard(), -1);
        slot(SLOT_CPU, ComponentType.CPU, rig.cpu(), -1);
        slot(SLOT_PSU, ComponentType.PSU, rig.psu(), -1);
        slot(SLOT_COOLING, ComponentType.COOLING, rig.cooling(), -1);

        // GPU row: 7 potential slots, label the locked ones so the capacity makes sense.
        int slots = Math.max(0, Math.min(7, stats.gpuSlots()));
        for (int i = 0; i < 7; i++) {
            int position = GPU_START + i;
            if (i >= slots) {
                set(position, ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
                    .name(text("mining.slot-locked"))
                    .lore(lore("mining.slot-locked-lore")).hideAll().build());
                continue;
            }
            // Passes null when no GPU is installed at index i, which is the case for unlocked
            // slots past the end of the list.
            String gpuId = i < rig.gpus().size() ? rig.gpus().get(i) : null;
            slot(position, ComponentType.GPU, gpuId, i);
        }

        // Dashboard: live throughput, heat, projected output and worth.
        double heatRatio = Math.min(1.0, Math.max(0.0, (rig.heat() - 20.0) / Math.max(1.0, mining.damageTemp() - 20.0)));
        BigDecimal hourly = mining.hourlyUnits(rig);
        BigDecimal powerCost = mining.hourlyPowerCost(rig);
        // Falls back to zero when there is no asset, so currency.format still receives a number.
        BigDecimal worth = asset == null ? BigDecimal.ZERO : hourly.multiply(asset.price());
        List<Component> lore = new ArrayList<>(lore("mining.dashboard-lore",
            "hashrate", String.format(Locale.ROOT, "%.2f", stats.hashrate()),
            "power", String.format(Locale.ROOT, "%.0f", stats.power()),
            "capacity", String.format(Locale.ROOT, "%.0f", stats.capacity()),
            "cost", currency.format(powerCost, locale),
            "heat", String.format(Locale.ROOT, "%.0f", rig.heat()),
            "wear", String.format(Locale.ROOT, "%.0f", rig.wear()),
            "hourly", hourly.toPlainString(),
            "symbol", asset == null ? "?" : asset.symbol(),
            "worth", currency.format(worth, locale),
            "gpus", stats.gpusUsed() + "/" + stats.gpuSlots()));
        lore.add(Component.empty());
        // A 20-cell gauge of heatRatio. The filled part is red once heat is above throttleTemp and
        // green otherwise.
        lore.add(mini(Sparkline.gauge(heatRatio, 20,
            rig.heat() > mining.throttleTemp() ? "<red>" : "<green>", "<dark_gray>")));
        // The overload warning is appended only when the stats report it, below a blank separator
        // line.
        if (stats.overloaded()) {
            lore.add(Component.empty());
            lore.addAll(lore("mining.overloaded"));
        }
        set(4, ItemBuilder.of(Material.COMPARATOR)
            .name(text("mining.dashboard-title")).lore(lore).hideAll().build());

        // POWER toggle.
        set(30, ItemBuilder.of(rig.powered() ? Material.REDSTONE_TORCH : Material.LEVER)
            .name(text(rig.powered() ? "mining.power-off" : "mining.power-on"))
            .lore(lore(rig.powered() ? "mining.power-off-lore" : "mining.power-on-lore"))
            .glow(rig.powered()).hideAll().build(), event -> {
            // Requests the opposite of the current state. The success message reads rig.powered()
            // after this call, so it names the new state.
            MiningService.Outcome outcome = mining.power(rig, !rig.powered());
            if (outcome == MiningService.Outcome.OK) {
                success();
                core.messages().send(viewer, rig.powered() ? "mining.powered-on" : "mining.powered-off");
            } else {
                error();
                // The outcome name becomes a message key suffix: an outcome named FOO_BAR sends
                // "mining.power-failed.foo-bar".
                core.messages().send(viewer, "mining.power-failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            }
            // Runs on success and on failure, so the button always shows the rig's actual power
            // state.
            refresh();
        });

        // COLLECT: sweep the buffer out of the rig.
        set(32, ItemBuilder.of(Material.HOPPER)
            .name(text("mining.collect-title", "amount", rig.buffer().toPlainString(),
                "symbol", asset == null ? "?" : asset.symbol()))
            .lore(lore("mining.collect-lore",
                "value", asset == null ? "-" : currency.format(rig.buffer().multiply(asset.price()), locale),
                "mined", rig.mined().toPlainString()))
            .glow(rig.buffer().signum() > 0).hideAll().build(), event -> {
            // A result of zero or less means the buffer gave nothing, and that is reported as an
            // error.
            BigDecimal collected = mining.collect(viewer, rig);
            if (collected.signum() <= 0) {
                error();
                core.messages().send(viewer, "mining.nothing-to-collect");
            } else {
                bigSuccess();
                core.messages().send(viewer, "mining.collected",
                    "amount", collected.toPlainString(),
                    "symbol", asset == null ? "?" : asset.symbol());
            }
            refresh();
        });

        set((rows() - 1) * 9 + 4, ItemBuilder.of(Material.BARRIER)
            .name(text("common.close")).hideAll().build(), event -> { click(); close(); });
        fillEmpty(ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
    }

    /** The coloured pane shown for an empty slot of the given part type. */
    private static Material emptyPane(ComponentType type) {
        // Any type without its own colour, such as RIG, falls back to a white pane.
        return switch (type) {
            case MAINBOARD -> Material.LIME_STAINED_GLASS_PANE;
            case CPU -> Material.LIGHT_BLUE_STAINED_GLASS_PANE;
            case PSU -> Material.YELLOW_STAINED_GLASS_PANE;
            case COOLING -> Material.CYAN_STAINED_GLASS_PANE;
            case GPU -> Material.MAGENTA_STAINED_GLASS_PANE;
            default -> Material.WHITE_STAINED_GLASS_PANE;
        };
    }

    /**
     * Render one slot: the installed part (clicking uninstalls it and gives it back),
     * or a coloured empty pane that installs a matching part held on the cursor or in
     * the main hand.
     */
    private void slot(int position, ComponentType type, String partId, int gpuIndex) {
        MiningService mining = core.mining();
        // A null result means partId names no registered part, and the code falls through to
        // drawing the empty pane.
        RigPart installed = mining.registry().get(partId);
        if (installed != null) {
            ItemStack icon = mining.registry().item(installed, 1);
            set(position, ItemBuilder.copy(icon)
                .lore(lore("mining.slot-filled-lore",
                    "part", installed.display(),
                    "type", core.messages().plain(text("mining.type." + type.name().toLowerCase(Locale.ROOT)))))
                .build(), event -> {
                // gpuIndex tells uninstall which GPU to take out; it is -1 for chassis slots. The
                // part is handed back only when uninstall returns it.
                RigPart removed = mining.uninstall(rig, type, gpuIndex);
                if (removed != null) {
                    Items.give(viewer, mining.registry().item(removed, 1), 1);
                    success();
                    core.messages().send(viewer, "mining.part-removed", "part", removed.display());
                }
                refresh();
            });
            return;
        }
        set(position, ItemBuilder.of(emptyPane(type))
            .name(text("mining.slot-empty", "type",
                core.messages().plain(text("mining.type." + type.name().toLowerCase(Locale.ROOT)))))
            .lore(lore("mining.slot-empty-lore")).hideAll().build(), event -> {
            // Accept the matching part held on the cursor or in the main hand.
            ItemStack cursor = event.getCursor();
            // The cursor is checked before the main hand. fromCursor records which of the two to
            // take the item from after a successful install.
            RigPart part = mining.registry().from(cursor);
            boolean fromCursor = part != null;
            ItemStack hand = viewer.getInventory().getItemInMainHand();
            if (part == null) {
                part = mining.registry().from(hand);
            }
            // Rejects the click before any install when nothing recognisable is held or when the
            // part's type does not match this slot.
            if (part == null || part.type() != type) {
                error();
                core.messages().send(viewer, "mining.wrong-part",
                    "type", core.messages().plain(text("mining.type." + type.name().toLowerCase(Locale.ROOT))));
                return;
            }
            // install receives only the rig and the part, not this slot's position or GPU index.
            MiningService.Outcome outcome = mining.install(rig, part);
            if (outcome != MiningService.Outcome.OK) {
                error();
                core.messages().send(viewer, "mining.install-failed."
                    + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                return;
            }
            // The item is consumed only after install returns OK. The cursor gets a shrunk copy,
            // which is null when this was its last item, while the hand stack is decremented in
            // place.
            if (fromCursor) {
                viewer.setItemOnCursor(shrink(cursor));
            } else {
                hand.setAmount(hand.getAmount() - 1);
            }
            success();
            core.messages().send(viewer, "mining.part-installed", "part", part.display());
            refresh();
        });
    }

    /** Shift-click a matching part anywhere (hand or storage) into the free slot. */
    @Override
    protected void onOutsideClick(InventoryClickEvent event) {
        // Only shift-clicks install; every other click outside the menu is ignored here.
        if (!event.getClick().isShiftClick()) {
            return;
        }
        MiningService mining = core.mining();
        ItemStack clicked = event.getCurrentItem();
        RigPart part = mining.registry().from(clicked);
        // Parts that are not registered and RIG-type parts are ignored without any message.
        if (part == null || part.type() == ComponentType.RIG) {
            return;
        }
        // Only chassis types can be refused here. GPUs always pass this check and are left to
        // install to accept or reject.
        if (occupied(part.type())) {
            error();
            core.messages().send(viewer, "mining.slot-taken",
                "type", core.messages().plain(text("mining.type." + part.type().name().toLowerCase(Locale.ROOT))));
            return;
        }
        MiningService.Outcome outcome = mining.install(rig, part);
        if (outcome != MiningService.Outcome.OK) {
            error();
            core.messages().send(viewer, "mining.install-failed."
                + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            return;
        }
        // Replaces the clicked stack with a copy holding one fewer item. updateInventory sends
        // that change to the player's client.
        event.setCurrentItem(shrink(clicked));
        viewer.updateInventory();
        success();
        core.messages().send(viewer, "mining.part-installed", "part", part.display());
        refresh();
    }

    /**
     * Reads the rig's chassis fields directly. A non-null id counts as occupied.
     */
    private boolean occupied(ComponentType type) {
        return switch (type) {
            case MAINBOARD -> rig.mainboard() != null;
            case CPU -> rig.cpu() != null;
            case PSU -> rig.psu() != null;
            case COOLING -> rig.cooling() != null;
            // Because GPUs never count as occupied here, a shift-clicked GPU always reaches
            // install.
            default -> false; // GPUs and other types never count as occupied here.
        };
    }

    /**
     * Returns a copy with one fewer item and leaves the original untouched. For example, a stack
     * of 5 yields a clone of 4.
     */
    private static ItemStack shrink(ItemStack stack) {
        // A null stack or a single item yields null, which empties the cursor or slot it is
        // written to.
        if (stack == null || stack.getAmount() <= 1) {
            return null;
        }
        ItemStack left = stack.clone();
        left.setAmount(stack.getAmount() - 1);
        return left;
    }
}
