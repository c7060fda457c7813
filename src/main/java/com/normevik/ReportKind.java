package com.normevik;

import java.util.Arrays;
import java.util.List;

/**
 * Why a player reports, shown as the first field of the form.
 */
enum ReportKind {
    /**
     * Order is part of the form: fromIndex and labels() both use declaration order, so reordering
     * changes which kind each dropdown index means.
     */
    CHAT("Chat: insultos, spam o acoso", true),
    CHEAT("Trampas o hacks", true),
    BUG("Bug o fallo del servidor", false),
    OTHER("Otro", false);

    private final String label;
    private final boolean needsTarget;

    ReportKind(String label, boolean needsTarget) {
        this.label = label;
        this.needsTarget = needsTarget;
    }

    String label() {
        return label;
    }

    /** Whether the form insists on an identified player (optional otherwise). */
    boolean needsTarget() {
        return needsTarget;
    }

    /** Value sent as the {@code type} field of a submission. */
    String wire() {
        // The constant name is what gets sent, so renaming a constant changes the wire value.
        return name();
    }

    /** Selectable labels, in stable order. */
    static List<String> labels() {
        return Arrays.stream(values()).map(ReportKind::label).toList();
    }

    /** Kind for a dropdown index; out-of-range falls back to {@link #OTHER}. */
    static ReportKind fromIndex(int index) {
        ReportKind[] all = values();
        return index >= 0 && index < all.length ? all[index] : OTHER;
    }
}
