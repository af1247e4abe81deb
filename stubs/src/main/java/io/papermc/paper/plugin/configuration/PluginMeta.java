// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
