// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Interaction extends Entity {
    private float width = 1F, height = 1F;
    private boolean responsive;

    public Interaction(Location at) { super(at); }

    public void setInteractionWidth(float width) { this.width = width; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
