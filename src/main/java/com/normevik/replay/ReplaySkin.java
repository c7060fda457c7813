package com.normevik.replay;

/** Skin PNG de un actor, embebida en el replay (base64) con su sha256 en hexadecimal. */
public record ReplaySkin(String mimeType, String sha256, String dataBase64) {
}
