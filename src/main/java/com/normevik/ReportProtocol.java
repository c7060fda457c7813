/*
 * Serializes report requests into JSON bodies for the draft and submission endpoints and parses
 * the backend's replies. Both toJson overloads build on body(), which writes the reporter, target,
 * server id, location and chat evidence, cuts each value to a fixed length through
 * PresenceProtocol.clamp, and leaves out optional fields that end up empty. The submission
 * overload adds the kind, the description and any links. parseUrl and parseError turn any
 * malformed or unexpected reply into an empty Optional instead of throwing.
 */
package com.normevik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Wire format of report requests sent to the backend and of its replies.
 * Field names are snake_case.
 */
final class ReportProtocol {
    /**
     * 16 matches the name cap in ReportNames, so any valid typed name passes through unclamped.
     */
    static final int MAX_USERNAME = 16;
    static final int MAX_LOCATION = 120;
    static final int MAX_URL = 300;
    static final int MAX_ERROR = 120;

    private ReportProtocol() {
    }

    /**
     * The draft body carries no type, description or links; those are written only by the
     * submission overload.
     */
    static String toJson(ReportRequest request, String serverId) {
        return body(request, serverId).toString();
    }

    /** Form submission: the player's own description and links included. */
    static String toJson(ReportRequest request, String serverId, ReportSubmission submission) {
        JsonObject body = body(request, serverId);
        // wire() is the enum constant's name, so CHEAT is sent as "type": "CHEAT".
        body.addProperty("type", submission.kind().wire());
        body.addProperty("description", submission.description());
        // With no links, the "links" key is left out entirely rather than sent as an empty array.
        if (!submission.links().isEmpty()) {
            JsonArray links = new JsonArray();
            submission.links().forEach(links::add);
            body.add("links", links);
        }
        return body.toString();
    }

    private static JsonObject body(ReportRequest request, String serverId) {
        JsonObject body = new JsonObject();
        body.addProperty("reporter_uuid", request.reporterUuid());
        // Unlike the fields written through put, reporter_username is added even when the clamped
        // name is empty.
        body.addProperty("reporter_username", PresenceProtocol.clamp(request.reporterName(), MAX_USERNAME));
        put(body, "target_username", request.targetName(), MAX_USERNAME);
        // 36 is the length of a uuid's canonical hyphenated string form.
        put(body, "target_uuid", request.targetUuid(), 36);
        put(body, "server_id", serverId, ServerId.MAX_LENGTH);
        put(body, "location", request.location(), MAX_LOCATION);

        List<ReportEvidenceBuffer.Line> evidence = request.evidence();
        if (evidence != null && !evidence.isEmpty()) {
            JsonArray lines = new JsonArray();
            for (ReportEvidenceBuffer.Line line : evidence) {
                // Evidence is clamped again to the buffer's own line cap, so lines from any source
                // keep the same limit.
                String message = PresenceProtocol.clamp(line.message(), ReportEvidenceBuffer.MAX_LINE_LENGTH);
                String username = PresenceProtocol.clamp(line.username(), MAX_USERNAME);
                // Lines whose message or username clamps to empty are skipped rather than sent
                // with blank fields.
                if (message.isEmpty() || username.isEmpty()) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("username", username);
                entry.addProperty("message", message);
                // Instant.toString gives ISO-8601 in UTC; for example, 0 ms becomes
                // "1970-01-01T00:00:00Z".
                entry.addProperty("at", Instant.ofEpochMilli(line.at()).toString());
                lines.add(entry);
            }
            // If every line was skipped, the "evidence" key is left out.
            if (lines.size() > 0) {
                body.add("evidence", lines);
            }
        }
        return body;
    }

    private static void put(JsonObject body, String field, String value, int maxLength) {
        String clamped = PresenceProtocol.clamp(value, maxLength);
        if (!clamped.isEmpty()) {
            body.addProperty(field, clamped);
        }
    }

    /**
     * Extracts {@code url} from a response, but only a well-formed https URL
     * without user info or control characters survives, since the link is
     * handed to the player.
     */
    static Optional<String> parseUrl(String responseBody) {
        try {
            // Malformed JSON throws a RuntimeException from Gson, which the catch at the end turns
            // into an empty result.
            JsonElement root = new JsonParser().parse(responseBody);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("url")
                    || !root.getAsJsonObject().get("url").isJsonPrimitive()) {
                return Optional.empty();
            }
            String url = root.getAsJsonObject().get("url").getAsString();
            // Rejects empty or over-long values and any character at or below space or equal to
            // DEL before URI parsing.
            if (url.isEmpty() || url.length() > MAX_URL
                    || url.chars().anyMatch(c -> c <= 0x20 || c == 0x7F)) {
                return Optional.empty();
            }
            // URI.create throws IllegalArgumentException on bad syntax, which is also caught
            // below.
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                return Optional.empty();
            }
            // Returns the original string, not a normalized form of the URI.
            return Optional.of(url);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Error body: {@code {"message": "..."}} or an array of messages, first one used. */
    static Optional<String> parseError(String responseBody) {
        try {
            JsonElement root = new JsonParser().parse(responseBody);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("message")) {
                return Optional.empty();
            }
            JsonElement message = root.getAsJsonObject().get("message");
            // An array yields its first element; an empty array stays an array and fails the
            // primitive check just below.
            if (message.isJsonArray() && message.getAsJsonArray().size() > 0) {
                message = message.getAsJsonArray().get(0);
            }
            if (!message.isJsonPrimitive()) {
                return Optional.empty();
            }
            // The message is clamped to 120 characters, and an empty result counts as no message.
            String text = PresenceProtocol.clamp(message.getAsString(), MAX_ERROR);
            return text.isEmpty() ? Optional.empty() : Optional.of(text);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
