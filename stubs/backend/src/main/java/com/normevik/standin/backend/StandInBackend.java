// Stand-in moderation backend for running NormeVik on this machine (localhost only); not the real
// service. Entry point and Java API: HTTPS routes (HttpsRoutes) and the plug-in WebSocket
// (PluginSocket), both on 127.0.0.1 with the certificate from stubs/tls.sh.
package com.normevik.standin.backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class StandInBackend {
    static final String KEYSTORE_PASSWORD = "normevik";
    static final int DEFAULT_CHUNK_BYTES = 1024 * 1024;

    static {
        // Java-WebSocket logs through SLF4J; without a provider SLF4J would print a warning.
        if (System.getProperty("slf4j.internal.verbosity") == null) {
            System.setProperty("slf4j.internal.verbosity", "ERROR");
        }
    }

    private final Consumer<String> output;
    private final HttpsServer https;
    private final ExecutorService httpsExecutor;
    private final PluginSocket socket;

    private StandInBackend(Consumer<String> output, HttpsServer https, ExecutorService httpsExecutor,
                           PluginSocket socket) {
        this.output = output;
        this.https = https;
        this.httpsExecutor = httpsExecutor;
        this.socket = socket;
    }

    /** Starts both servers on 127.0.0.1 (port 0 = any free port), with the default part size. */
    public static StandInBackend start(int httpsPort, int wsPort, String credential, Path keystore, Path dir,
                                       Consumer<String> output) {
        return start(httpsPort, wsPort, credential, keystore, dir, DEFAULT_CHUNK_BYTES, output);
    }

    /** Same, with the part size the backend asks replay uploads to use. */
    public static StandInBackend start(int httpsPort, int wsPort, String credential, Path keystore, Path dir,
                                       int chunkBytes, Consumer<String> output) {
        if (chunkBytes < 1) throw new IllegalArgumentException("chunk-bytes debe ser >= 1");
        Consumer<String> print = line -> {
            synchronized (StandInBackend.class) {
                output.accept(line);
            }
        };
        HttpsServer https = null;
        ExecutorService executor = null;
        try {
            SSLContext ssl = sslContext(keystore);
            Files.createDirectories(dir.resolve("replays"));

            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "standin-https");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            int boundHttps = https.getAddress().getPort();
            ReplayUploads uploads = new ReplayUploads(dir.resolve("replays"), chunkBytes, print);
            https.createContext("/", new HttpsRoutes(credential, boundHttps, uploads, print));
            https.start();

            PluginSocket socket = new PluginSocket(wsPort, credential, ssl, print);
            socket.startAndWait();

            print.accept("https escuchando en https://localhost:" + boundHttps
                    + "/api/ (credencial " + credential + ", partes de " + chunkBytes + " bytes)");
            print.accept("ws escuchando en wss://localhost:" + socket.boundPort() + PluginSocket.PATH);
            return new StandInBackend(print, https, executor, socket);
        } catch (Exception e) {
            if (https != null) https.stop(0);
            if (executor != null) executor.shutdownNow();
            throw new IllegalStateException("no se pudo iniciar el backend de prueba: " + e.getMessage(), e);
        }
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int wsPort() {
        return socket.boundPort();
    }

    /** Sends one text message, as it is, to the connected plug-in. */
    public void send(String json) {
        socket.sendToPlugin(json);
    }

    public void stop() {
        socket.shutdown();
        https.stop(0);
        httpsExecutor.shutdownNow();
        output.accept("detenido");
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws IOException {
        int httpsPort = 8443;
        int wsPort = 8444;
        String credential = "cgs_demo";
        Path keystore = Path.of("stubs/run/tls/localhost.p12");
        Path dir = Path.of("stubs/run/backend");
        int chunkBytes = DEFAULT_CHUNK_BYTES;
        try {
            for (int i = 0; i < args.length; i += 2) {
                if (i + 1 >= args.length) throw new IllegalArgumentException("falta el valor de " + args[i]);
                String value = args[i + 1];
                switch (args[i]) {
                    case "--https-port" -> httpsPort = Integer.parseInt(value);
                    case "--ws-port" -> wsPort = Integer.parseInt(value);
                    case "--credential" -> credential = value;
                    case "--keystore" -> keystore = Path.of(value);
                    case "--dir" -> dir = Path.of(value);
                    case "--chunk-bytes" -> chunkBytes = Integer.parseInt(value);
                    default -> throw new IllegalArgumentException("argumento desconocido: " + args[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("uso: java -jar standin-backend-1.0.0-all.jar --https-port N --ws-port N"
                    + " --credential C --keystore localhost.p12 --dir DIR [--chunk-bytes N]");
            System.exit(2);
            return;
        }

        StandInBackend backend;
        try {
            backend = start(httpsPort, wsPort, credential, keystore, dir, chunkBytes, System.out::println);
        } catch (IllegalStateException | IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop, "standin-stop"));
        System.out.println("cada linea escrita aqui se envia tal cual al plug-in conectado");

        // Stdin closed (e.g. started in the background): keep serving until killed.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) backend.send(line);
        }
    }
}
