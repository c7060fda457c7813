// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Every registered handler of the running server, kept in priority order (registration order
 * within one priority). The stand-in keeps one list for all event classes.
 */
public final class HandlerList {
    private static final Object LOCK = new Object();
    private static volatile List<RegisteredListener> handlers = List.of();

    private HandlerList() {
    }

    public static void register(RegisteredListener listener) {
        synchronized (LOCK) {
            List<RegisteredListener> next = new ArrayList<>(handlers);
            next.add(listener);
            next.sort(Comparator.comparing(RegisteredListener::getPriority));
            handlers = List.copyOf(next);
        }
    }

    /** Removes every handler of this listener object. */
    public static void unregisterAll(Listener listener) {
        synchronized (LOCK) {
            handlers = handlers.stream().filter(h -> h.getListener() != listener).toList();
        }
    }

    /** Removes every handler the plug-in registered. */
    public static void unregisterAll(Plugin plugin) {
        synchronized (LOCK) {
            handlers = handlers.stream().filter(h -> h.getPlugin() != plugin).toList();
        }
    }

    /** Removes every handler (the stand-in server's reset). */
    public static void unregisterAll() {
        synchronized (LOCK) {
            handlers = List.of();
        }
    }

    /** Snapshot in calling order. */
    public static List<RegisteredListener> getRegisteredListeners() {
        return handlers;
    }
}
