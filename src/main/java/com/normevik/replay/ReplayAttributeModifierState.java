/*
 * Captured attribute modifier with its name, amount and operation as plain values.
 */
package com.normevik.replay;

public record ReplayAttributeModifierState(String name, double amount, String operation) {
}
