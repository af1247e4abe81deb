// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private final Hanging hanging;
    private final Entity remover;
    private boolean cancelled;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover) { this.hanging = hanging; this.remover = remover; }

    public Hanging getEntity() { return hanging; }
    public Entity getRemover() { return remover; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
