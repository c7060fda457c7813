// Stand-in moderation backend for running NormeVik on this machine: the enforcement WebSocket
// (wss, /api/ws/plugin). Checks x-api-key, answers hello with welcome, prints what arrives and
// passes operator lines on to the plug-in.
package com.normevik.standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Serves TLS WebSocket connections on the loopback address only. plugins holds the connections
 * that passed the key check; onStart and onError release the latch that startAndWait waits on.
 */
final class PluginSocket extends WebSocketServer {
    static final String PATH = "/api/ws/plugin";
    /**
     * Live messages longer than 200 characters are cut to 200 when printed; all other messages
     * print in full.
     */
    private static final int SHOWN_CHARS = 200;

    private final String credential;
    private final Consumer<String> print;
    /** Connections that passed the x-api-key check. */
    private final Set<WebSocket> plugins = ConcurrentHashMap.newKeySet();
    /**
     * Released once by whichever comes first: onStart after a successful bind, or onError after a
     * bind failure.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Written on the server thread and read by the caller of startAndWait after the latch opens,
     * so it is volatile.
     */
    private volatile Exception startFailure;

    PluginSocket(int port, String credential, SSLContext ssl, Consumer<String> print) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.credential = credential;
        this.print = print;
        // With this factory, clients must connect with wss; a plain ws handshake does not get
        // through.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        // Lets a restarted backend bind the port again while old sockets on it are still closing.
        setReuseAddr(true);
        // Pings every 30 s, well inside the plug-in's 90 s watchdog.
        setConnectionLostTimeout(30);
    }

    void startAndWait() throws Exception {
        start();
        // start() runs the server on its own thread. Waiting here turns a bind failure or a start
        // that takes longer than 10 s into an exception for the caller.
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("ws no arranco en 10 s");
        if (startFailure != null) throw startFailure;
    }

    int boundPort() {
        return getPort();
    }

    void sendToPlugin(String json) {
        // Only open, authenticated connections count. With none, the message is printed with a
        // notice and dropped, not queued.
        int sent = 0;
        for (WebSocket plugin : plugins) {
            if (plugin.isOpen()) {
                plugin.send(json);
                sent++;
            }
        }
        print.accept(sent == 0 ? "ws: ningun plug-in conectado; no se envia " + json : "ws -> " + json);
    }

    void shutdown() {
        try {
            // stop waits up to 1000 ms for connections to close. An interrupt restores the
            // thread's flag instead of being lost.
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                       ClientHandshake request)
            throws InvalidDataException {
        String path = request.getResourceDescriptor();
        int query = path.indexOf('?');
        // The query string is cut off before comparing, so /api/ws/plugin?v=2 is accepted and any
        // other path is refused before onOpen runs.
        if (!(query < 0 ? path : path.substring(0, query)).equals(PATH)) {
            print.accept("ws rechazado: ruta " + path);
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "ruta desconocida");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // A connection with the wrong key is closed with 4401, a code in the 4000 to 4999 range
        // left for applications. Because it is never added to plugins, onMessage ignores its
        // messages and onClose prints nothing for it.
        if (!credential.equals(handshake.getFieldValue("x-api-key"))) {
            print.accept("ws rechazado " + conn.getRemoteSocketAddress() + ": x-api-key incorrecta (4401)");
            conn.close(4401, "credencial invalida");
            return;
        }
        plugins.add(conn);
        print.accept("ws conectado " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (!plugins.contains(conn)) return;
        String type = type(message);
        // For example, a 5000-character live_frame prints its first 200 characters followed by
        // "... (5000 caracteres)".
        boolean live = "live_frame".equals(type) || "live_environment".equals(type);
        print.accept("ws <- " + (live && message.length() > SHOWN_CHARS
                ? message.substring(0, SHOWN_CHARS) + "... (" + message.length() + " caracteres)"
                : message));
        if ("hello".equals(type)) {
            String welcome = "{\"type\":\"welcome\"}";
            // welcome goes only to the connection that said hello, not to every plug-in.
            conn.send(welcome);
            print.accept("ws -> " + welcome);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // remove returns true only for connections that were accepted, so refused ones are not
        // printed a second time.
        if (plugins.remove(conn)) {
            print.accept("ws cerrado " + conn.getRemoteSocketAddress() + " (" + code
                    + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        // A null connection before the latch opens means the server socket failed to bind; later
        // errors are only printed.
        if (conn == null && started.getCount() > 0) {
            // Failed to bind the port: reported by startAndWait.
            startFailure = error;
            started.countDown();
            return;
        }
        print.accept("ws error: " + error);
    }

    /**
     * Gives null for invalid JSON, for anything that is not an object, and for a missing or
     * non-primitive type. A numeric type comes back as its text.
     */
    private static String type(String message) {
        try {
            JsonElement root = JsonParser.parseString(message);
            JsonElement type = root.isJsonObject() ? root.getAsJsonObject().get("type") : null;
            return type != null && type.isJsonPrimitive() ? type.getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
