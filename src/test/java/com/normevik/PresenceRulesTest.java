/*
 * Unit tests of the presence pieces with no server: how the endpoint is derived from the config,
 * which fields the JSON keeps, and how PresenceClient handles each HTTP status, using a fake
 * sender and a wait recorder in place of the network and real sleeps.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Where presence events go, what they carry, and which answers are retried. */
class PresenceRulesTest {

    @Test
    void urlIsDerivedFromTheApiAndMustBeHttps() {
        // With no presence URL set, the api-url is reused with https forced, its port kept, the
        // query dropped and sanctions/analyze swapped for players/presence.
        assertEquals("https://api.example:8443/v1/players/presence",
                PresenceSettings.url("", "http://api.example:8443/v1/sanctions/analyze?x=1").toString());
        assertEquals("https://api.example/api/players/presence",
                PresenceSettings.url(null, "https://api.example/other").toString());
        // A set URL is trimmed and used as it stands, whatever the api-url.
        assertEquals("https://other.example/p", PresenceSettings.url(" https://other.example/p ", "x").toString());
        assertThrows(IllegalArgumentException.class, () -> PresenceSettings.url("http://other.example/p", "x"));
        assertThrows(IllegalArgumentException.class, () -> PresenceSettings.url("https://u:p@other.example/p", "x"));
    }

    @Test
    void eventsCarryOnlyCleanNonEmptyFields() {
        PresenceEvent.Player steve = new PresenceEvent.Player("u-1", "\tSteve\n", null, " ", "es_ES");
        // The username loses its tab and newline, and the null and blank fields are left out of
        // the player object.
        assertEquals("{\"server_id\":\"srv\",\"event\":\"join\",\"at\":7,"
                        + "\"player\":{\"uuid\":\"u-1\",\"username\":\"Steve\",\"locale\":\"es_ES\"}}",
                PresenceProtocol.toJson(PresenceEvent.join(steve, 7), "srv"));
        assertEquals("{\"server_id\":\"srv\",\"event\":\"sync\",\"at\":8,\"players\":[]}",
                PresenceProtocol.toJson(PresenceEvent.sync(List.of(), 8), "srv"));
        // The leading blank is dropped, then the text is cut to two characters: a and the inner
        // space.
        assertEquals("a ", PresenceProtocol.clamp(" a b  ", 2));
    }

    @Test
    void serverErrorsAreRetriedInOrderAndClientErrorsDropped() throws Exception {
        // One answer per send, in order: join gets 503, then 429, then 204; quit gets 400; the
        // second join gets 204.
        LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>(List.of(503, 429, 204, 400, 204));
        List<String> sent = new ArrayList<>();
        List<Long> waits = new ArrayList<>();
        PresenceClient client = new PresenceClient(Logger.getAnonymousLogger(), json -> {
            synchronized (sent) {
                sent.add(json);
            }
            return answers.take();
        }, waits::add, new Backoff(1_000L, 60_000L, () -> 0.5), "srv", 10);
        PresenceEvent.Player steve = new PresenceEvent.Player("u-1", "Steve", null, null, null);
        client.enqueue(PresenceEvent.join(steve, 1));
        client.enqueue(PresenceEvent.quit(steve, 2));
        client.enqueue(PresenceEvent.join(steve, 3));
        client.start();
        client.close(2_000L);
        assertTrue(answers.isEmpty());
        // With the random source fixed at 0.5, the two retry waits come out at exactly the 1 s
        // base and then its double.
        assertEquals(List.of(1_000L, 2_000L), waits);
        assertEquals("cola=0/10, enviados=2, reintentos=2, descartados=1", client.status());
        // The join was tried three times before the quit went out.
        assertTrue(sent.get(2).contains("\"event\":\"join\"") && sent.get(3).contains("\"event\":\"quit\""));
    }
}
