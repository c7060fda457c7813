// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads the plug-in's classes and resources from its jar (or classes folder) first, and the host
 * API and libraries from the server's loader, its parent. Each server start gets fresh plug-in
 * classes even when the plug-in is also on the server's class path (as in the plug-in's tests).
 */
final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> FROM_SERVER = List.of("java.", "javax.", "jdk.", "sun.",
            "org.bukkit.", "org.geysermc.", "net.md_5.", "com.google.gson.", "org.yaml.",
            "com.normevik.standin.");

    PluginClassLoader(URL plugin, ClassLoader parent) {
        super("NormeVik-plugin", new URL[] {plugin}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && FROM_SERVER.stream().noneMatch(name::startsWith)
                    && findResource(name.replace('.', '/') + ".class") != null) {
                type = findClass(name);
            }
            if (type == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
