/*
 * Connects Bukkit player events to the trade service. Each handler fetches the service from the
 * core on every event and does nothing when it is null. A sneaking right click on another player
 * sends a trade invite. Quitting, dying, taking damage (when enabled) or changing world closes the
 * player's session with a matching message key. Item drops are cancelled while an open session
 * exists. On join, items still owed from earlier trades are handed over after a short delay.
 */
package net.lorletix.economy.trade;

import net.lorletix.economy.EconomyCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Invites to a trade on shift + right click on a player, ends open trades on quit,
 * death, damage and world change, and blocks item drops during a trade.
 */
public final class TradeListener implements Listener {

    private final EconomyCore core;

    public TradeListener(EconomyCore core) {
        this.core = core;
    }

    /**
     * The service is read fresh on every event rather than kept in a field, so handlers must allow
     * for null.
     */
    private TradeService trade() {
        return core.trade();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        TradeService trade = trade();
        // shiftClick() switches the whole invite gesture on or off.
        if (trade == null || !trade.shiftClick()) {
            return;
        }
        // The event fires once for each hand, and keeping only the main hand prevents a second
        // invite from the off hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }
        Player who = event.getPlayer();
        if (!who.isSneaking()) {
            return;
        }
        if (!who.hasPermission("shadoweconomy.trade")) {
            return;
        }
        if (trade.busy(who) || trade.busy(target)) {
            return; // leave the interaction uncancelled
        }
        // Cancelling stops the normal right-click interaction with the target, so only the invite
        // happens.
        event.setCancelled(true);
        trade.invite(who, target);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        TradeService trade = trade();
        if (trade == null) {
            return;
        }
        Player player = event.getPlayer();
        // Pending invites are cleared by UUID before the session is closed, so no request
        // involving the leaving player remains.
        trade.cancelRequestsOf(player.getUniqueId());
        TradeSession session = trade.sessionOf(player);
        if (session != null) {
            session.close("trade.ended-offline");
        }
    }

    /**
     * Delivers a player's pending trade items a short delay after joining.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        TradeService trade = trade();
        if (trade == null) {
            return;
        }
        Player player = event.getPlayer();
        // The delay is 40 ticks, about two seconds at the server's standard 20 ticks per second.
        // The player may have left by then, hence the online check.
        core.scheduler().entityLater(player, () -> {
            if (!player.isOnline()) {
                return;
            }
            int waiting = trade.pendingCount(player);
            if (waiting <= 0) {
                return;
            }
            // When items are waiting but none could be given, the player is told there was no
            // room.
            int given = trade.deliverPending(player);
            if (given > 0) {
                core.messages().send(player, "trade.recovery-given", "count", String.valueOf(given));
            } else {
                core.messages().send(player, "trade.recovery-no-room");
            }
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // The helper returns only a session that is still open.
        TradeSession session = session(event.getEntity());
        if (session != null) {
            session.close("trade.ended-death");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        TradeService trade = trade();
        // Damage ends a trade only when cancelOnDamage() is on, and only damage to players counts.
        if (trade == null || !trade.cancelOnDamage()) {
            return;
        }
        TradeSession session = trade.sessionOf(player);
        if (session != null) {
            session.close("trade.ended-damage");
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        TradeSession session = session(event.getPlayer());
        if (session != null) {
            // Changing world is treated like moving out of range and uses the distance message.
            session.close("trade.ended-distance");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Cancelling keeps items in the inventory while the player has an open trade.
        if (session(event.getPlayer()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns null when the service is missing, when the player has no session, or when the
     * session is already closed.
     */
    private TradeSession session(Player player) {
        TradeService trade = trade();
        if (trade == null) {
            return null;
        }
        TradeSession session = trade.sessionOf(player);
        return session != null && !session.closed() ? session : null;
    }
}
