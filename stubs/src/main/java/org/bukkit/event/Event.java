// Stand-in of the Bukkit API (org.bukkit.event.Event): an event, fired sync or async.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }

    public abstract HandlerList getHandlers();
}
