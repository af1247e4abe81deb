// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    private final String name;

    LifecycleEventType(String name) { this.name = name; }
}
