// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;
    private boolean defaultBackground, seeThrough, shadowed;
    private Color background;

    public TextDisplay(Location at) { super(at); }

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public void setLineWidth(int width) { lineWidth = width; }
    public void setDefaultBackground(boolean on) { defaultBackground = on; }
    public void setBackgroundColor(Color color) { background = color; }
    public void setSeeThrough(boolean on) { seeThrough = on; }
    public void setShadowed(boolean on) { shadowed = on; }
}
