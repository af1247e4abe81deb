// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event;

/** Kept for the events' getHandlerList(); dispatch lives in the plugin manager. */
public class HandlerList {
}
