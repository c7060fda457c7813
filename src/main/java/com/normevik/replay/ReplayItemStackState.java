/*
 * One inventory slot: material, amount, damage and enchantment levels by name.
 */
package com.normevik.replay;

import java.util.Map;

public record ReplayItemStackState(int slot, String material, int amount, int damage,
    Map<String, Integer> enchantments) {}
