// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat line; fired async (off the main thread) like on Paper. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) { super(player, async); this.message = message; }

    public Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
