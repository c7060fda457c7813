// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

/** Something that happened on the server, passed to listeners by PluginManager.callEvent. */
public abstract class Event {
    private final boolean async;
    /** Kept here for every event; only those that implement Cancellable expose it to listeners. */
    private boolean cancelled;

    protected Event() {
        this(false);
    }

    /** async: fired off the main thread. */
    protected Event(boolean async) {
        this.async = async;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
