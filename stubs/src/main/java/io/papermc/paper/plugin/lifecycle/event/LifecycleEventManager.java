// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class LifecycleEventManager<O> {
    private record Entry(LifecycleEventType<?> type, Consumer<Object> handler) { }

    private final List<Entry> handlers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(new Entry(type, (Consumer<Object>) handler));
    }

    /** Runs this owner's handlers for the event type (called by the server). */
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Entry e : handlers) if (e.type == type) e.handler.accept(event);
    }
}
