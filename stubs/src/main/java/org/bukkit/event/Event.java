// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
    /** Listeners are found by the plugin manager, so the list itself is not consulted. */
    public HandlerList getHandlers() { return null; }
}
