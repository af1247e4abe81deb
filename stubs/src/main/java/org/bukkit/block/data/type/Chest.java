// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Chest extends Directional {
    public enum Type { SINGLE, LEFT, RIGHT }

    private Type type = Type.SINGLE;

    public Chest(Material material) { super(material); }

    public Type getType() { return type; }
}
