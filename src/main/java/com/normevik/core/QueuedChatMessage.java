package com.normevik.core;

/** Immutable chat payload sent to the moderation endpoint. */
public record QueuedChatMessage(String playerUuid, String username, String message,
                                String context) {}
