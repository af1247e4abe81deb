// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

/** An ARGB colour. */
public record Color(int asARGB) {
    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }
}
