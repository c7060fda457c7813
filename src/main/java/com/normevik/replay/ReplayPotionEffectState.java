/*
 * One potion effect: type, amplifier, remaining ticks and display flags.
 */
package com.normevik.replay;

public record ReplayPotionEffectState(String type, int amplifier, int durationTicks, boolean ambient,
    boolean particles, boolean icon) {}
