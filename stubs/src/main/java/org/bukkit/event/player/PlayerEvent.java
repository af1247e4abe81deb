// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    public PlayerEvent(Player who) { player = who; }
    public PlayerEvent(Player who, boolean async) { super(async); player = who; }

    public final Player getPlayer() { return player; }
}
