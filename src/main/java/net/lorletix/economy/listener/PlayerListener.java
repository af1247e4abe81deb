package net.lorletix.economy.listener;

import net.lorletix.economy.EconomyCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Ciclo di vita del giocatore: all'ingresso carica i dati e invia gli avvisi
 * in sospeso, all'uscita libera quanto resta legato alla sessione.
 */
public final class PlayerListener implements Listener {

    private final EconomyCore core;

    public PlayerListener(EconomyCore core) {
        this.core = core;
    }

    /**
     * MONITOR runs after every other handler of the join event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Account data is loaded on the event thread before any background work is queued.
        core.accounts().onJoin(event.getPlayer());

        var uuid = event.getPlayer().getUniqueId().toString();
        // Caricamenti in background.
        core.scheduler().async(() -> {
            // A module reference is null when that module is not running, so each one is checked
            // before use.
            if (core.shop() != null) core.shop().preload(uuid);
            // Con la sincronizzazione attiva ricarica i possedimenti finanziari.
            if (core.sync().enabled() && core.finance() != null) core.finance().reloadHoldings(uuid);
        });

        // Avvisi inviati con 40 tick di ritardo, solo se il giocatore è ancora online.
        core.scheduler().entityLater(event.getPlayer(), () -> {
            if (!event.getPlayer().isOnline()) return;
            if (core.market() != null) core.market().notifyPending(event.getPlayer());
            if (core.district() != null) core.district().notifyExpiring(event.getPlayer());
            if (core.finance() != null) core.finance().notifyFilledOrders(event.getPlayer());
        }, 40L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        core.settleCustody(event.getPlayer().getUniqueId());
        core.messages().forget(event.getPlayer().getUniqueId());
        // Annulla un eventuale input di chat in sospeso.
        core.input().cancel(event.getPlayer());
    }
}
