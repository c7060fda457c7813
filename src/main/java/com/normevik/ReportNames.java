package com.normevik;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Validation of Minecraft player names typed by players.
 *
 * <p>Only English letters, digits and underscores, optionally preceded by up
 * to three prefix characters such as the {@code .} or {@code *} used for
 * Bedrock names.
 */
final class ReportNames {
    /** Minecraft's own cap on usernames. */
    private static final int MAX_LENGTH = 16;

    /**
     * Up to 3 prefix characters plus 1–16 name characters, but the check below caps the whole name
     * at 16. For example, ".ABCDEFGHIJKLMNOP" (17 characters) is rejected.
     */
    private static final Pattern NAME = Pattern.compile("^[.*+!#~=%^&_]{0,3}[A-Za-z0-9_]{1,16}$");

    private ReportNames() {
    }

    /** The stripped name when valid, empty otherwise. */
    static Optional<String> valid(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String name = raw.strip();
        if (name.length() > MAX_LENGTH || !NAME.matcher(name).matches()) {
            return Optional.empty();
        }
        return Optional.of(name);
    }
}
