// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy and bStats call.
package org.bukkit.configuration;

/** A root section with optional defaults (addDefault). */
public class MemoryConfiguration extends MemorySection {
    MemoryConfiguration defaults;

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /** Writes every default leaf that is not set here (what copyDefaults does on save). */
    protected void copyDefaults() {
        if (defaults == null) return;
        defaults.getValues(true).forEach((path, value) -> {
            if (!(value instanceof ConfigurationSection) && !isSet(path)) set(path, value);
        });
    }
}
