// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

/** Something that happened on the server, passed to listeners by PluginManager.callEvent. */
public abstract class Event {
    private final boolean async;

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

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
