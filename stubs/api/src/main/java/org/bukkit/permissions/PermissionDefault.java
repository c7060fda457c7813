// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.permissions;

import java.util.Locale;

/** Who has a permission that nobody granted explicitly. */
public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Parses plugin.yml's default: true, false, op, not op (also notop, !op, not_op); null if unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null) {
            return null;
        }
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "not op", "notop", "!op", "not_op", "not operator" -> NOT_OP;
            default -> null;
        };
    }
}
