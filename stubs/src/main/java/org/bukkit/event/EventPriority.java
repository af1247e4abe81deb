// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, MONITOR }
