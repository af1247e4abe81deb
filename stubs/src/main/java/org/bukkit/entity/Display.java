// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    /**
     * Only FIXED and CENTER exist here, unlike Paper, which also has VERTICAL and HORIZONTAL.
     */
    public enum Billboard { FIXED, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1F, 1F, 1F), new Quaternionf());
    private float viewRange = 1F;
    private int interpolationDelay, interpolationDuration;

    public Display(Location at) { super(at); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
    public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
}
