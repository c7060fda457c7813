/*
 * Sends two queued chat messages through the moderation client to a local HTTPS server that gives
 * every request the same status, then compares the client's status line after a fixed wait. One
 * test covers an accepted answer, a refused credential and an unavailable service.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.normevik.core.ModerationHttpClient;
import com.normevik.core.QueuedChatMessage;
import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** How each answer of the moderation API counts: accepted, retried twice, or dropped. */
class ChatDeliveryTest {

    private static String deliver(int status, long waitMillis, List<String> warnings) throws Exception {
        HttpsServer api = Lab.answering(status, new byte[0]);
        ModerationHttpClient client = new ModerationHttpClient(warnings::add,
                "https://localhost:" + api.getAddress().getPort() + "/api/sanctions/analyze", "cgs_prueba",
                Duration.ofSeconds(2), 10, 100);
        try {
            client.start();
            client.enqueue(new QueuedChatMessage("u-1", "Alice", "hola a todos", "Mundo: world"));
            client.enqueue(new QueuedChatMessage("u-1", "Alice", "otra vez", "Mundo: world"));
            // The wait gives the background sender time to finish; the 503 run needs longer
            // because of its retries.
            Thread.sleep(waitMillis);
            return client.status();
        } finally {
            client.shutdown();
            api.stop(0);
        }
    }

    @Test
    void answersAreCountedRetriedOrDropped() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        assertEquals("NormeVik activo: cola=0/10, aceptados=2, reintentos=0, descartados=0.",
                deliver(409, 2_500, warnings));
        // The warnings list is shared across runs, so it must still be empty here for the later
        // count of one to belong to the 401 run.
        assertEquals(List.of(), warnings);
        assertEquals("NormeVik activo: cola=0/10, aceptados=0, reintentos=0, descartados=2.",
                deliver(401, 2_500, warnings));
        // A rejected credential is reported once per run of rejections.
        assertEquals(1, warnings.size());
        // Four retries for two messages means each is retried twice before it is dropped.
        assertEquals("NormeVik activo: cola=0/10, aceptados=0, reintentos=4, descartados=2.",
                deliver(503, 7_500, warnings));
    }
}
