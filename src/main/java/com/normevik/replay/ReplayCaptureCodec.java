/*
 * Parses a replay capture from JSON and rejects any format version outside 1 to
 * CURRENT_FORMAT_VERSION. From version 9 it also applies header checks, and from version 12 skin
 * checks. It then rebuilds the capture with null lists replaced by empty unmodifiable copies and a
 * default degradation record. validateV9 and validateV12 throw JsonParseException at the first
 * broken rule, so read returns a capture only when every check for its version passes.
 */
package com.normevik.replay;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.normevik.GsonCompatibility;

import java.io.Reader;
import java.util.Base64;
import java.util.List;

public final class ReplayCaptureCodec {
    public static final int CURRENT_FORMAT_VERSION = 12;
    private static final Gson GSON = GsonCompatibility.create();

    private ReplayCaptureCodec() {}

    public static ReplayCapture read(Reader reader) {
        ReplayCapture raw = GSON.fromJson(reader, ReplayCapture.class);
        if (raw == null) throw new JsonParseException("replay vacío");
        if (raw.formatVersion() < 1) throw new JsonParseException("versión de replay inválida");
        if (raw.formatVersion() > CURRENT_FORMAT_VERSION) {
            throw new JsonParseException("versión de replay futura no soportada: " + raw.formatVersion());
        }
        // The v9 check runs first because it rejects a null actor list, which validateV12 then
        // iterates without a null check; version 10 gets only the v9 checks, version 8 gets
        // neither.
        if (raw.formatVersion() >= 9) validateV9(raw);
        if (raw.formatVersion() >= 12) validateV12(raw);
        // Every list passes through list(), so no list field of the result is null, though
        // environment and header may still be; a null element inside a list makes List.copyOf
        // throw NullPointerException.
        return new ReplayCapture(raw.formatVersion(), raw.createdAtEpochMs(),
            raw.targetUuid(), raw.targetName(), list(raw.frames()), list(raw.inventorySnapshots()),
            list(raw.combatEvents()), list(raw.combatSessions()), list(raw.projectileEvents()), list(raw.projectileFrames()),
            list(raw.entityEvents()), list(raw.entityFrames()), list(raw.animationEvents()), list(raw.worldEvents()),
            list(raw.serverSamples()), raw.environment(), degradation(raw.degradation()), raw.header(), list(raw.actors()));
    }

    private static void validateV12(ReplayCapture replay) {
        for (ReplayActor actor : replay.actors()) {
            ReplaySkin skin = actor.skin();
            // An actor without a skin is accepted; only a skin that is present must be complete
            // and valid.
            if (skin == null) continue;
            if (!"image/png".equals(skin.mimeType()) || blank(skin.sha256()) || blank(skin.dataBase64())) {
                throw new JsonParseException("skin v12 incompleta");
            }
            byte[] png;
            try { png = Base64.getDecoder().decode(skin.dataBase64()); }
            catch (IllegalArgumentException error) { throw new JsonParseException("skin v12 no es base64 válido", error); }
            // The decoded bytes must lie between the two size bounds, pass ReplaySkinCache.isPng,
            // and match the declared SHA-256, compared case-insensitively.
            if (png.length < ReplaySkinCache.MIN_SKIN_BYTES || png.length > ReplaySettings.MAX_SKIN_BYTES
                || !ReplaySkinCache.isPng(png)
                || !ReplaySkinCache.sha256(png).equalsIgnoreCase(skin.sha256())) {
                throw new JsonParseException("skin v12 inválida");
            }
        }
    }

    /**
     * Requires one of two schema names, non-blank identity fields, limits, the exact clock and
     * ordering labels, and chatIncluded false.
     */
    private static void validateV9(ReplayCapture replay) {
        ReplayHeader header = replay.header();
        if (header == null
            || !("normevik-replay".equals(header.schema()) || "chatguardian-replay".equals(header.schema()))) {
            throw new JsonParseException("cabecera v9 ausente o schema inválido");
        }
        if (header.replayId() == null || blank(header.serverId()) || blank(header.minecraftVersion())
            || blank(header.pluginVersion()) || header.limits() == null) {
            throw new JsonParseException("cabecera v9 incompleta");
        }
        if (!"RELATIVE_MS_FROM_STARTED_AT".equals(header.timeBase()) || !"SEQUENCE".equals(header.ordering())) {
            throw new JsonParseException("reloj u orden v9 no soportado");
        }
        // Requires started <= ended <= created; for example started 1000, ended 5000 and created
        // 4000 fails because the creation time comes before the end.
        if (header.startedAtEpochMs() > header.endedAtEpochMs() || header.createdAtEpochMs() < header.endedAtEpochMs()) {
            throw new JsonParseException("intervalo temporal v9 inválido");
        }
        if (header.chatIncluded()) throw new JsonParseException("v9 no permite contenido de chat");
        ReplayCaptureLimits limits = header.limits();
        // Example: started 1000, ended 61000 and maxDurationMs 60000 pass, while ended 61001
        // fails; maxActors must be 2 to 256 and sampleRateTicks 1 to 20.
        if (limits.maxDurationMs() < 1 || header.endedAtEpochMs() - header.startedAtEpochMs() > limits.maxDurationMs()
            || limits.maxActors() < 2 || limits.maxActors() > 256
            || limits.sampleRateTicks() < 1 || limits.sampleRateTicks() > 20) {
            throw new JsonParseException("límites v9 inválidos");
        }
        // At least one actor must carry targetUuid with the role TARGET; the target listed under
        // another role fails, as does a list longer than maxActors.
        if (replay.targetUuid() == null || blank(replay.targetName()) || replay.actors() == null
            || replay.actors().size() > limits.maxActors() || replay.actors().stream().noneMatch(actor ->
                replay.targetUuid().equals(actor.playerUuid()) && "TARGET".equals(actor.role()))) {
            throw new JsonParseException("actor objetivo v9 ausente");
        }
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }

    private static <T> List<T> list(List<T> value) {
        return value == null ? List.of() : List.copyOf(value);
    }

    private static ReplayDegradation degradation(ReplayDegradation value) {
        // A capture without a degradation block reads as not degraded, with zero counts and no
        // reasons.
        if (value == null) return new ReplayDegradation(false, false, 0, 0, 0, 0, List.of());
        return new ReplayDegradation(value.degraded(), value.environmentIncomplete(), value.discardedPlayerFrames(),
            value.omittedEntityFrames(), value.discardedEvents(), value.discardedMotionFrames(), list(value.reasons()));
    }
}
