package com.normevik;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Envía reportes al backend y traduce la respuesta a un {@link Outcome}.
 *
 * No reintenta. Ante fallo el jugador recibe un error claro y el detalle
 * técnico queda en el log.
 */
final class ReportClient {

    /** Mensaje genérico: nunca se muestra un detalle técnico al jugador. */
    static final String GENERIC_ERROR = "No se pudo crear el reporte. Intentalo de nuevo mas tarde.";

    /** Resultado de un envío. */
    record Outcome(String url, String error) {
        /**
         * Success is only the absence of an error. url is null for sent().
         */
        boolean ok() { return error == null; }

        static Outcome link(String url) { return new Outcome(url, null); }

        static Outcome sent() { return new Outcome(null, null); }

        static Outcome failure(String error) { return new Outcome(null, error); }
    }

    /** Transporte HTTP. */
    interface Transport {
        record Response(int status, String body) {}

        CompletableFuture<Response> post(String jsonBody);
    }

    private final Logger logger;
    private final Transport transport;
    /** Transporte para enviar reportes ya completos; {@code null} lo desactiva. */
    private final Transport submitTransport;
    /** Identificador del servidor incluido en el JSON del reporte. */
    private final String serverId;

    ReportClient(Logger logger, Transport transport, String serverId) {
        // Without a submit transport, submitNow always fails with GENERIC_ERROR.
        this(logger, transport, null, serverId);
    }

    ReportClient(Logger logger, Transport transport, Transport submitTransport, String serverId) {
        this.logger = logger;
        this.transport = transport;
        this.submitTransport = submitTransport;
        this.serverId = serverId;
    }

    /** Envía el reporte. Nunca deja el future sin completar ni lanza. */
    CompletableFuture<Outcome> submit(ReportRequest request) {
        return send(transport, request, ReportProtocol.toJson(request, serverId), false);
    }

    CompletableFuture<Outcome> submitNow(ReportRequest request, ReportSubmission submission) {
        if (submitTransport == null) {
            // This fails without logging or building any JSON.
            return CompletableFuture.completedFuture(Outcome.failure(GENERIC_ERROR));
        }
        return send(submitTransport, request,
                ReportProtocol.toJson(request, serverId, submission), true);
    }

    private CompletableFuture<Outcome> send(
            Transport target, ReportRequest request, String json, boolean complete) {
        CompletableFuture<Transport.Response> pending;
        try {
            // post may throw synchronously instead of returning a failed future, so this call gets
            // its own try.
            pending = target.post(json);
        } catch (RuntimeException e) {
            // Un transporte que lanza en vez de fallar el future se trata como falla de envío.
            logger.warning("No se pudo enviar el reporte de "
                    + request.reporterName() + ": " + e.getMessage());
            return CompletableFuture.completedFuture(Outcome.failure(GENERIC_ERROR));
        }
        // complete picks the mapping. A submission needs no URL, while a plain report needs a
        // link.
        return pending.thenApply(response -> complete
                        ? toSubmissionOutcome(request, response) : toOutcome(request, response))
                .exceptionally(error -> {
                    // Detalle técnico solo al log, nunca al jugador.
                    logger.warning("Fallo de red al crear el reporte de " + request.reporterName()
                            + " (" + rootCause(error).getClass().getSimpleName() + ").");
                    return Outcome.failure(GENERIC_ERROR);
                });
    }

    private Outcome toSubmissionOutcome(
            ReportRequest request, Transport.Response response) {
        int status = response.status();
        // 201 y 200 cuentan como enviado.
        if (status == 201 || status == 200) return Outcome.sent();
        // This is parsed for every non-success status but only used for 400, 409 and 429.
        Optional<String> reason = ReportProtocol.parseError(response.body());
        return switch (status) {
            // Only these statuses show the backend's own reason to the player.
            case 400, 409 -> Outcome.failure(reason.orElse(GENERIC_ERROR));
            case 401, 403 -> {
                logger.warning("El backend rechazo server-credential al enviar un reporte"
                        + " (HTTP " + status + "); revisa cgs_ y scope reports:write.");
                yield Outcome.failure(GENERIC_ERROR);
            }
            case 404 -> {
                logger.warning("El backend no tiene /reports/submissions: actualizalo para"
                        + " usar el formulario de Bedrock.");
                yield Outcome.failure(GENERIC_ERROR);
            }
            // The backend reason is shown unless it mentions "Throttler". In that case, or when no
            // reason parses, the fixed text is used.
            case 429 -> Outcome.failure(reason
                    .filter(text -> !text.contains("Throttler"))
                    .orElse("Has enviado demasiados reportes seguidos. Espera un rato y vuelve a intentarlo."));
            case 503 -> Outcome.failure("Los reportes no estan disponibles en este momento.");
            default -> {
                logger.warning("Respuesta inesperada al enviar un reporte: HTTP " + status + ".");
                yield Outcome.failure(GENERIC_ERROR);
            }
        };
    }

    private Outcome toOutcome(ReportRequest request, Transport.Response response) {
        int status = response.status();
        // 201 y 200 son éxito si la respuesta trae un enlace valido.
        if (status == 201 || status == 200) {
            // A 200 or 201 without a parseable URL is logged and treated as a failure.
            return ReportProtocol.parseUrl(response.body())
                    .map(Outcome::link)
                    .orElseGet(() -> {
                        logger.warning("El backend respondio " + status
                                + " sin un enlace valido para el reporte de "
                                + request.reporterName() + ".");
                        return Outcome.failure(GENERIC_ERROR);
                    });
        }
        return switch (status) {
            // Only 400 exposes the backend's message here. 409 falls to default, unlike
            // submissions.
            case 400 -> Outcome.failure(ReportProtocol.parseError(response.body())
                    .orElse(GENERIC_ERROR));
            case 401, 403 -> {
                // Credencial incorrecta: dato para el operador, no para el jugador.
                logger.warning("El backend rechazo server-credential al crear un reporte"
                        + " (HTTP " + status + "); revisa cgs_ y scope reports:write.");
                yield Outcome.failure(GENERIC_ERROR);
            }
            case 429 -> Outcome.failure(
                    "Has pedido demasiados reportes seguidos. Espera un rato y vuelve a intentarlo.");
            case 503 -> Outcome.failure("Los reportes no estan disponibles en este momento.");
            default -> {
                logger.warning("Respuesta inesperada al crear un reporte: HTTP " + status + ".");
                yield Outcome.failure(GENERIC_ERROR);
            }
        };
    }

    /** La causa real bajo los wrappers de CompletableFuture. */
    private static Throwable rootCause(Throwable error) {
        Throwable cause = error;
        // This stops at a cause that points to itself, so the walk ends for that case.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
