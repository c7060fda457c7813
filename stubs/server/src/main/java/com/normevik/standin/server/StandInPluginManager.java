// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** Registers listeners in HandlerList and passes events to them. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Output out;

    StandInPluginManager(StandInServer server, Output out) {
        this.server = server;
        this.out = out;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        checkEnabled(plugin, listener);
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    out.server(plugin.getName() + ": @EventHandler no valido (debe tomar un evento): " + method);
                    continue;
                }
                Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
                method.setAccessible(true);
                // The listener method's own exception is rethrown as it is, while Bukkit's
                // executor wraps it in an EventException.
                EventExecutor executor = (target, event) -> {
                    try {
                        method.invoke(target, event);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Exception cause) {
                            throw cause;
                        }
                        throw (Error) e.getCause();
                    }
                };
                HandlerList.register(new RegisteredListener(eventClass, listener, handler.priority(), executor,
                        plugin, handler.ignoreCancelled()));
            }
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Only the plugin and the listener are checked here, while Bukkit's manager also rejects a
        // null priority or executor with IllegalArgumentException.
        checkEnabled(plugin, listener);
        HandlerList.register(new RegisteredListener(eventClass, listener, priority, executor, plugin, ignoreCancelled));
    }

    private static void checkEnabled(Plugin plugin, Listener listener) {
        if (plugin == null || listener == null) {
            throw new IllegalArgumentException("Plugin and listener cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
    }

    /** Every matching handler runs, in priority order; one handler's exception is printed and the rest still run. */
    @Override
    public void callEvent(Event event) {
        // There is no thread check here, while Bukkit's manager throws IllegalStateException when
        // an asynchronous event is called from the main thread or a synchronous one from another
        // thread.
        for (RegisteredListener handler : HandlerList.getRegisteredListeners()) {
            if (!handler.accepts(event) || !handler.getPlugin().isEnabled()) {
                continue;
            }
            try {
                handler.callEvent(event);
            } catch (Throwable failure) {
                out.error("Error al pasar " + event.getEventName() + " a " + handler.getPlugin().getName() + ": "
                        + failure, failure);
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return server.isPluginEnabled(name);
    }
}
