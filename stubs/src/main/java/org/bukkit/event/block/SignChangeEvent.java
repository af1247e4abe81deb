// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    /** lines must be a mutable list of four. */
    public SignChangeEvent(Block block, Player player, List<Component> lines) { this.block = block; this.player = player; this.lines = lines; }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
