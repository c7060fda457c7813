// Stand-in moderation backend for running NormeVik on this machine: the HTTPS routes the plug-in
// calls (chat analysis, presence, reports, replay uploads). Checks x-api-key, prints each request.
package com.normevik.standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpsRoutes implements HttpHandler {
    /**
     * The part number is limited to 1 to 9 digits, so Integer.parseInt in route cannot overflow:
     * 999999999 is below 2147483647. The upload id is any single path segment without a slash.
     */
    private static final Pattern PART = Pattern.compile("/api/replays/uploads/([^/]+)/parts/(\\d{1,9})");
    private static final Pattern COMPLETE = Pattern.compile("/api/replays/uploads/([^/]+)/complete");

    /** A status and an optional JSON body. */
    record Reply(int status, String json) {
        /**
         * A null json makes respond send the status with no body at all.
         */
        static Reply empty(int status) {
            return new Reply(status, null);
        }

        static Reply message(int status, String text) {
            // The text is escaped through Gson, so quotes or backslashes in an exception message
            // still give valid JSON.
            return new Reply(status, "{\"message\":" + ReplayUploads.quote(text) + "}");
        }
    }

    private final String credential;
    private final int httpsPort;
    private final ReplayUploads uploads;
    private final Consumer<String> print;
    /**
     * Handler threads share this counter, so incrementAndGet gives each draft its own number: 1,
     * 2, 3 and so on for the life of the process.
     */
    private final AtomicLong draftIds = new AtomicLong();

    HttpsRoutes(String credential, int httpsPort, ReplayUploads uploads, Consumer<String> print) {
        this.credential = credential;
        this.httpsPort = httpsPort;
        this.uploads = uploads;
        this.print = print;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange here ends the request once the reply is written, including when
        // respond throws an IOException.
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // The body is read in full before the key check, so even a 401 request can be printed
            // with its body.
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Matcher part = PART.matcher(path);
            boolean isPart = part.matches();
            // Part bodies are printed as their length and hash instead of raw bytes. Other bodies
            // are decoded as UTF-8, with CR and LF turned into spaces so that each request prints
            // as a single line.
            String shown = isPart
                    ? body.length + " bytes sha256=" + ReplayUploads.sha256(body)
                    : new String(body, StandardCharsets.UTF_8).replace('\r', ' ').replace('\n', ' ');

            Reply reply;
            // A missing header gives null, which never equals the credential, so the request gets
            // 401 and route is not called.
            if (!credential.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                reply = Reply.message(401, "x-api-key incorrecta");
            } else {
                try {
                    // The matcher is passed only after matches() succeeded, so the group calls in
                    // route read valid groups.
                    reply = route(method, path, body, isPart ? part : null,
                            exchange.getRequestHeaders().getFirst("x-content-sha256"));
                } catch (RuntimeException e) {
                    // Only RuntimeException becomes a 500 carrying the exception's text; an
                    // IOException from respond reaches the server instead.
                    reply = Reply.message(500, "error interno: " + e);
                }
            }
            print.accept(method + " " + exchange.getRequestURI().getRawPath()
                    + (shown.isEmpty() ? "" : " " + shown) + " -> " + reply.status());
            respond(exchange, reply);
        }
    }

    /**
     * Paths are compared exactly and most routes accept only POST, so for example GET
     * /api/reports/drafts falls through to the 404.
     */
    private Reply route(String method, String path, byte[] body, Matcher part, String partSha256) {
        boolean post = method.equals("POST");
        if (post && path.equals("/api/sanctions/analyze")) return Reply.empty(202);
        if (post && path.equals("/api/players/presence")) return Reply.empty(204);
        if (post && path.equals("/api/reports/drafts")) {
            long id = draftIds.incrementAndGet();
            return new Reply(201, "{\"url\":\"https://localhost:" + httpsPort + "/reports/" + id + "\"}");
        }
        if (post && path.equals("/api/reports/submissions")) return Reply.empty(201);
        if (post && path.equals("/api/replays/uploads")) {
            return uploads.create(new String(body, StandardCharsets.UTF_8));
        }
        if (part != null && method.equals("PUT")) {
            // A path that matches PART can never match COMPLETE, so testing parts before
            // completion does not shadow it.
            return uploads.putPart(part.group(1), Integer.parseInt(part.group(2)), body, partSha256);
        }
        Matcher complete = COMPLETE.matcher(path);
        if (post && complete.matches()) return uploads.complete(complete.group(1));
        return Reply.message(404, "ruta desconocida");
    }

    private static void respond(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.json() == null) {
            // -1: no body at all (required for 204).
            exchange.sendResponseHeaders(reply.status(), -1);
            return;
        }
        // The bytes are encoded before the headers are sent, so sendResponseHeaders gets the exact
        // Content-Length.
        byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
