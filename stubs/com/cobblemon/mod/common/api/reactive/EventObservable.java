// Stand-in for Cobblemon's EventObservable: handlers subscribed per event type, called in order on emit.
package com.cobblemon.mod.common.api.reactive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.cobblemon.mod.common.api.Priority;

public class EventObservable<T> {
    private final List<Consumer<T>> handlers = new ArrayList<>();

    public void subscribe(Priority priority, Consumer<T> handler) {
        handlers.add(handler);
    }

    /** Stand-in: delivers the event to every subscribed handler. */
    public void emit(T event) {
        for (Consumer<T> handler : List.copyOf(handlers)) handler.accept(event);
    }
}
