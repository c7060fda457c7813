package com.normevik;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Lecturas del servidor que no todas las APIs ofrecen. Los métodos opcionales (Paper) se buscan
 * por reflexión, así el plugin carga igual en servidores que no los tienen.
 */
public final class ServerCompatibility {
    private ServerCompatibility() {
    }

    /** Example: "Paper 1.21.4-R0.1-SNAPSHOT (Minecraft 1.21.4)". */
    public static String description(Server server) {
        return server.getName() + " " + server.getVersion()
                + " (Minecraft " + minecraftVersion(server) + ")";
    }

    /** Brand the client reported, or null when the server cannot tell. */
    public static String clientBrand(Player player) {
        Object brand = invoke(player, "getClientBrandName");
        return brand instanceof String text && !text.isBlank() ? text : null;
    }

    /**
     * Never blank: getMinecraftVersion when the server has it, else the part of the Bukkit version
     * before the first '-' ("1.21.4-R0.1-SNAPSHOT" gives "1.21.4"), else "desconocida".
     */
    public static String minecraftVersion(Server server) {
        Object version = invoke(server, "getMinecraftVersion");
        if (version instanceof String text && !text.isBlank()) {
            return text.strip();
        }
        String bukkit = server.getBukkitVersion();
        if (bukkit != null && !bukkit.isBlank()) {
            String base = bukkit.strip().split("-", 2)[0];
            if (!base.isBlank()) {
                return base;
            }
        }
        return "desconocida";
    }

    /** Value of a public no-argument numeric method of the server; 0 when it lacks one or it fails. */
    public static double numericServerMethod(Server server, String name) {
        Object value = invoke(server, name);
        return value instanceof Number number ? number.doubleValue() : 0D;
    }

    public static boolean hasNumericServerMethod(Server server, String name) {
        Method method = method(server, name);
        if (method == null) {
            return false;
        }
        Class<?> type = method.getReturnType();
        return Number.class.isAssignableFrom(type)
                || (type.isPrimitive() && type != boolean.class && type != char.class && type != void.class);
    }

    private static Object invoke(Object target, String name) {
        Method method = method(target, name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Method method(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
