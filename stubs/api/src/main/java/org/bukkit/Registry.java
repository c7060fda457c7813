// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

/**
 * Keyed registries. The stand-in declares no registry constants: NormeVik only looks them up by
 * reflection and falls back when they are absent.
 */
public interface Registry<T> {
}
