// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

public class Sign extends BlockState {
    private final Component[] lines = { Component.empty(), Component.empty(), Component.empty(), Component.empty() };

    public Sign(Block block) { super(block); }

    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line == null ? Component.empty() : line; }
}
