// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class WallSign extends Directional {
    public WallSign(Material material) { super(material); }
}
