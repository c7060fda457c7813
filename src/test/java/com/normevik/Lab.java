package com.normevik;

import com.normevik.standin.backend.StandInBackend;
import com.normevik.standin.server.StandInServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The plug-in as its users run it: the stand-in backend on free localhost ports and the stand-in
 * server loading target/classes with a config.yml pointed at that backend. Test helper.
 */
final class Lab implements AutoCloseable {
    static final String CREDENTIAL = "cgs_prueba";
    private static final long TIMEOUT_MS = 20_000L;

    final Path serverDir;
    private final Path backendDir;
    StandInBackend backend;
    final List<String> backendOut = new CopyOnWriteArrayList<>();
    final List<String> serverOut = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private int[] ports;

    private Lab(Path dir) {
        serverDir = dir.resolve("server");
        backendDir = dir.resolve("backend");
        backend = startBackend(0, 0);
    }

    private StandInBackend startBackend(int httpsPort, int wsPort) {
        return StandInBackend.start(httpsPort, wsPort, CREDENTIAL,
                Path.of(System.getProperty("standin.tls.dir"), "localhost.p12"), backendDir, 4_096, backendOut::add);
    }

    /** The start of a backend outage; startBackendAgain ends it. */
    void stopBackend() {
        ports = new int[]{backend.httpsPort(), backend.wsPort()};
        backend.stop();
    }

    /** Starts the backend again on the ports it had. */
    void startBackendAgain() {
        backend = startBackend(ports[0], ports[1]);
    }

    /**
     * Starts both; yaml holds the config sections of the test, under the credential and api-url. With
     * null no config.yml is written.
     */
    static Lab start(Path dir, String yaml) throws IOException {
        return start(dir, yaml, false);
    }

    static Lab start(Path dir, String yaml, boolean floodgate) throws IOException {
        Lab lab = new Lab(dir);
        if (yaml != null) lab.writeConfig(yaml);
        lab.startServer(floodgate);
        return lab;
    }

    void writeConfig(String yaml) throws IOException {
        String wsUrl = "  ws-url: wss://localhost:" + backend.wsPort() + "/api/ws/plugin\n";
        String sections = yaml.contains("enforcement:\n")
                ? yaml.replace("enforcement:\n", "enforcement:\n" + wsUrl) : yaml + "\nenforcement:\n" + wsUrl;
        Path config = serverDir.resolve("plugins/NormeVik/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "server-credential: " + CREDENTIAL + "\nserver-id: prueba\n"
                + "api-url: https://localhost:" + backend.httpsPort() + "/api/sanctions/analyze\n" + sections);
    }

    void startServer(boolean floodgate) {
        server = StandInServer.start(serverDir, Path.of("target/classes"), floodgate, serverOut::add);
    }

    void line(String typed) {
        server.line(typed);
    }

    void stopServer() {
        server.stop();
    }

    /** The first line of the server's output, from index `from` on, that contains the text. */
    String awaitServer(int from, String text) {
        return await(serverOut, from, line -> line.contains(text), text);
    }

    String awaitBackend(int from, String text) {
        return await(backendOut, from, line -> line.contains(text), text);
    }

    static String await(List<String> lines, int from, Predicate<String> match, String what) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            for (int i = from; i < lines.size(); i++) {
                if (match.test(lines.get(i))) return lines.get(i);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("no llego \"" + what + "\"; salida:\n" + String.join("\n", lines));
    }

    /** Waits up to 15 s for the condition to hold. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("la condicion no se cumplio a tiempo");
    }

    /** Lines after index `from` that contain the text. */
    static List<String> matching(List<String> lines, int from, String text) {
        return lines.subList(from, lines.size()).stream().filter(line -> line.contains(text)).toList();
    }

    /** A local HTTPS endpoint, trusted like the stand-in backend, that gives every request one answer. */
    static HttpsServer answering(int status, byte[] body) throws IOException, GeneralSecurityException {
        char[] password = "normevik".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.tls.dir"), "localhost.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Override
    public void close() {
        // Stopping twice is harmless, so a test may already have stopped the server.
        if (server != null) server.stop();
        backend.stop();
    }
}
