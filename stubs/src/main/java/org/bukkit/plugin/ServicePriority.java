// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.plugin;

public enum ServicePriority { Normal, Highest }
