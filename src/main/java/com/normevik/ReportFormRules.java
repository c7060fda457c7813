package com.normevik;

import java.util.List;
import java.util.Optional;

/**
 * Everything the report form checks before a submission is sent.
 *
 * <p>Pure logic: no I/O.
 */
final class ReportFormRules {
    static final int DESCRIPTION_MIN = 20;
    static final int DESCRIPTION_MAX = 1500;
    /** Longest accepted evidence link. */
    static final int LINK_MAX = 400;

    private ReportFormRules() {
    }

    /** Raw form values, exactly as received. */
    record Values(int kindIndex, String selectedTarget, String typedTarget, String description, String link) {
    }

    /** A validated, normalized report. */
    record Valid(ReportKind kind, String target, String description, List<String> links) {
        ReportSubmission submission() {
            return new ReportSubmission(kind, description, links);
        }
    }

    record Result(Valid valid, String error) {
        static Result ok(Valid valid) {
            return new Result(valid, null);
        }

        static Result error(String message) {
            return new Result(null, message);
        }
    }

    /**
     * Validates the form exactly as a player fills it out.
     *
     * @param reporterName name of the player sending the form, used to reject
     *                     self-reports
     */
    static Result validate(Values values, String reporterName) {
        // An out-of-range index becomes OTHER, which needs no target.
        ReportKind kind = ReportKind.fromIndex(values.kindIndex());

        // A name comes from the picker or from typing; the input wins when filled.
        String target = null;
        String typed = blankToNull(values.typedTarget());
        String chosen = blankToNull(values.selectedTarget());
        if (typed != null || chosen != null) {
            // A typed name wins over the picker. An invalid typed name fails even when the picker
            // holds a valid one.
            Optional<String> name = ReportNames.valid(typed != null ? typed : chosen);
            if (name.isEmpty()) {
                return Result.error("El nombre del jugador no es valido. Escribelo tal cual aparece en el juego.");
            }
            target = name.get();
            // Compared by evidence key, so case or prefix variants of the reporter's own name are
            // rejected.
            if (ReportEvidenceBuffer.key(target).equals(ReportEvidenceBuffer.key(reporterName))) {
                return Result.error("No puedes reportarte a ti mismo.");
            }
        }
        if (kind.needsTarget() && target == null) {
            return Result.error("Elige en la lista o escribe al jugador que reportas.");
        }

        // Length is counted after stripping and collapsing whitespace, so padding with spaces
        // cannot reach the 20 minimum.
        String description = values.description() == null ? "" : values.description().strip().replaceAll("\\s+", " ");
        if (description.length() < DESCRIPTION_MIN) {
            return Result.error("Cuentanos con mas detalle que paso (minimo "
                    + DESCRIPTION_MIN + " letras, llevas " + description.length() + ").");
        }
        if (description.length() > DESCRIPTION_MAX) {
            return Result.error("La descripcion es demasiado larga (maximo "
                    + DESCRIPTION_MAX + " letras).");
        }

        List<String> links = List.of();
        String link = blankToNull(values.link());
        if (link != null) {
            // The scheme prefix is matched ignoring case. Any space or control character anywhere
            // rejects the link. At most one link is kept.
            if (link.length() > LINK_MAX
                    || !link.regionMatches(true, 0, "https://", 0, "https://".length())
                    || link.chars().anyMatch(c -> c <= 0x20 || c == 0x7F)) {
                return Result.error("El enlace debe empezar por https:// (por ejemplo un video de YouTube o Medal).");
            }
            links = List.of(link);
        }

        return Result.ok(new Valid(kind, target, description, links));
    }

    private static String blankToNull(String value) {
        // Non-blank values come back stripped.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
