/*
 * Handles placing, breaking and right-clicking blocks that the mining service tracks as rigs. The
 * service is fetched from the core on every event, and each handler returns early when it is null.
 * Placing resolves the held item through the part registry and lets the service accept or reject
 * the rig. Breaking and opening the menu both require rig ownership or the admin permission. Every
 * handler runs at HIGH priority and ignores events that are already cancelled.
 */
package net.lorletix.economy.mining;

import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.mining.gui.RigMenu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Placing a rig item registers the rig, breaking a rig removes it; right-clicking
 * opens its menu. Only owners and admins may break or open a rig.
 */
public final class RigListener implements Listener {

    private final EconomyCore core;

    public RigListener(EconomyCore core) {
        this.core = core;
    }

    /**
     * Looked up on each call rather than cached, so a missing or replaced service is picked up per
     * event; it can be null.
     */
    private MiningService mining() {
        return core.mining();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        MiningService mining = mining();
        if (mining == null || !mining.enabled()) {
            return;
        }
        ItemStack hand = event.getItemInHand();
        RigPart part = mining.registry().from(hand);
        // Only parts of type RIG become rigs; any other part item, or an unrecognised item, is
        // placed as a normal block.
        if (part == null || part.type() != ComponentType.RIG) {
            return;
        }
        // The service decides whether the rig is allowed; any outcome other than OK cancels the
        // block placement so no untracked block remains.
        MiningService.Outcome outcome = mining.place(event.getPlayer(), event.getBlock(), part);
        if (outcome != MiningService.Outcome.OK) {
            event.setCancelled(true);
            // The outcome name becomes the message key suffix, lower-cased with underscores turned
            // into hyphens: an outcome named FOO_BAR sends "mining.place-failed.foo-bar".
            core.messages().send(event.getPlayer(),
                    "mining.place-failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            return;
        }
        core.messages().send(event.getPlayer(), "mining.placed");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        MiningService mining = mining();
        // Unlike placing and interacting, breaking does not check enabled(), so rigs can still be
        // removed while mining is switched off.
        if (mining == null) {
            return;
        }
        Rig rig = mining.at(event.getBlock());
        if (rig == null) {
            return;
        }
        boolean owner = rig.isOwner(event.getPlayer().getUniqueId())
                || event.getPlayer().hasPermission("shadoweconomy.mining.admin");
        if (!owner) {
            event.setCancelled(true);
            // The break is cancelled and the stored owner name is shown, or "?" when none is
            // stored.
            core.messages().send(event.getPlayer(), "mining.not-yours", "owner", rig.ownerName() == null ? "?" : rig.ownerName());
            return;
        }
        mining.remove(rig, event.getPlayer());
        core.messages().send(event.getPlayer(), "mining.removed");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        MiningService mining = mining();
        if (mining == null || !mining.enabled() || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null) {
            return;
        }
        Rig rig = mining.at(event.getClickedBlock());
        if (rig == null) {
            return;
        }
        // Cancelled before the ownership check, so the block's normal right-click behaviour is
        // suppressed for owners and non-owners alike.
        event.setCancelled(true);
        boolean owner = rig.isOwner(event.getPlayer().getUniqueId())
                || event.getPlayer().hasPermission("shadoweconomy.mining.admin");
        if (!owner) {
            core.messages().send(event.getPlayer(), "mining.not-yours", "owner", rig.ownerName() == null ? "?" : rig.ownerName());
            return;
        }
        new RigMenu(core, event.getPlayer(), rig).open();
    }
}
