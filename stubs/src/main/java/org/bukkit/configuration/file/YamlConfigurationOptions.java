// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy and bStats call.
package org.bukkit.configuration.file;

import java.util.List;

/** Header lines written on save, and whether defaults are copied in on save. */
public class YamlConfigurationOptions {
    List<String> header = List.of();
    boolean copyDefaults;

    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    public YamlConfigurationOptions header(String value) { return setHeader(value == null ? List.of() : List.of(value.split("\r?\n", -1))); }
    public YamlConfigurationOptions setHeader(List<String> value) { header = value == null ? List.of() : List.copyOf(value); return this; }
}
