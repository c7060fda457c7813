/*
 * Filters and trims an incoming chat message, captures the context that came before it, and wraps
 * both in a QueuedChatMessage. The context buffer is optional; without it a caller-supplied
 * fallback string is used instead.
 */
package com.normevik.core;

import java.util.Optional;

/** Transport-neutral preparation of chat messages for moderation. */
public final class ChatModerationPipeline {
    public static final int MIN_MESSAGE_LENGTH = 3;
    public static final int MAX_MESSAGE_LENGTH = 500;
    private final ChatContextBuffer contextBuffer;

    public ChatModerationPipeline(ChatContextBuffer contextBuffer) {
        this.contextBuffer = contextBuffer;
    }

    public Optional<QueuedChatMessage> accept(String playerUuid, String username,
                                              String rawMessage, String heading) {
        // Uses the heading itself as the fallback context when no buffer is configured.
        return accept(playerUuid, username, rawMessage, heading, heading);
    }

    /**
     * Builds the immediate bounded context from earlier messages, then records
     * the processed message in the context buffer.
     */
    public Optional<QueuedChatMessage> accept(String playerUuid, String username,
                                              String rawMessage, String heading,
                                              String fallbackContext) {
        // Null identity or text yields no message rather than an exception.
        if (playerUuid == null || username == null || rawMessage == null) {
            return Optional.empty();
        }
        String message = rawMessage.strip();
        // Messages starting with a slash, or shorter than three characters after stripping, are
        // not queued and never enter the buffer.
        if (message.startsWith("/") || message.length() < MIN_MESSAGE_LENGTH) {
            return Optional.empty();
        }
        if (message.length() > MAX_MESSAGE_LENGTH) {
            // A 620-character message is cut to its first 500 characters.
            message = message.substring(0, MAX_MESSAGE_LENGTH);
        }

        String context;
        if (contextBuffer == null) {
            context = fallbackContext == null ? "" : fallbackContext;
        } else {
            // Context is built before the message is added, so a message never appears in its own
            // context.
            context = contextBuffer.build(heading);
        }
        // Only messages that passed the filters reach the buffer, so rejected ones never show up
        // as context for later messages.
        if (contextBuffer != null) contextBuffer.add(username, message);
        return Optional.of(new QueuedChatMessage(playerUuid, username, message,
                context));
    }
}
