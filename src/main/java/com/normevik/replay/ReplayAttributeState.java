/*
 * Captured attribute with its base value, current value and modifier list.
 */
package com.normevik.replay;

import java.util.List;

public record ReplayAttributeState(String type, double baseValue, double value,
        List<ReplayAttributeModifierState> modifiers) {
}
