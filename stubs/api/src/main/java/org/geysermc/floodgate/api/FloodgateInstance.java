// Stand-in of the Floodgate API, written from NormeVik's calls; not the real API.
package org.geysermc.floodgate.api;

/** Holder of FloodgateApi's current instance. */
final class FloodgateInstance {
    static volatile FloodgateApi current;

    private FloodgateInstance() {
    }
}
