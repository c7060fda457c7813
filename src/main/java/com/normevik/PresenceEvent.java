package com.normevik;

import java.util.List;

/** Un evento del stream de presencia. */
record PresenceEvent(String type, long at, List<Player> players) {

    /** Datos de un jugador en el evento. `locale` es el locale informado por
     * el cliente, no un país derivado de la IP. */
    record Player(String uuid, String username, String ip, String clientBrand, String locale) {}

    static final String JOIN = "join";
    static final String QUIT = "quit";
    static final String SYNC = "sync";

    /**
     * Join and quit always carry exactly one player. The serializer reads only index 0 for them.
     */
    static PresenceEvent join(Player player, long at) {
        return new PresenceEvent(JOIN, at, List.of(player));
    }

    static PresenceEvent quit(Player player, long at) {
        return new PresenceEvent(QUIT, at, List.of(player));
    }

    /** Instantánea de los jugadores online. */
    static PresenceEvent sync(List<Player> online, long at) {
        // List.copyOf detaches the event from the caller's list, so later changes to that list
        // don't reach it. It also rejects null entries.
        return new PresenceEvent(SYNC, at, List.copyOf(online));
    }
}
