// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One handler: which events it takes, at what priority, for which plug-in. */
public final class RegisteredListener {
    private final Class<? extends Event> eventClass;
    private final Listener listener;
    private final EventPriority priority;
    private final EventExecutor executor;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        this.eventClass = eventClass;
        this.listener = listener;
        this.priority = priority;
        this.executor = executor;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Class<? extends Event> getEventClass() {
        return eventClass;
    }

    public Listener getListener() {
        return listener;
    }

    public EventPriority getPriority() {
        return priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public boolean isIgnoringCancelled() {
        return ignoreCancelled;
    }

    /** True when this handler takes the event: its class matches and, if asked, it is not cancelled. */
    public boolean accepts(Event event) {
        if (!eventClass.isAssignableFrom(event.getClass())) {
            return false;
        }
        return !(ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    /** Runs the handler if it accepts the event. */
    public void callEvent(Event event) throws Exception {
        if (accepts(event)) {
            executor.execute(listener, event);
        }
    }
}
