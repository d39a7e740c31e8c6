// Stand-in of the Bukkit API (org.bukkit.event.HandlerList): the handlers of one event type.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class HandlerList {
    private final List<Consumer<Event>> handlers = new CopyOnWriteArrayList<>();

    /** Adds a handler; the stand-in plugin manager registers each @EventHandler method here. */
    public void register(Consumer<Event> handler) { handlers.add(handler); }

    /** Runs every handler with the event. */
    public void call(Event event) { handlers.forEach(h -> h.accept(event)); }
}
