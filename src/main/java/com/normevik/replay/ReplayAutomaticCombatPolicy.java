/*
 * Filters a combat session's events and, when both thresholds are met, returns the participant who
 * took the most damage.
 */
package com.normevik.replay;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/** Decide si una sesión de combate basta para un replay automático y qué jugador recibió más daño. */
public final class ReplayAutomaticCombatPolicy {
    private ReplayAutomaticCombatPolicy() {
    }

    public record Decision(UUID targetUuid, int eventCount, double totalDamage) {
    }

    public static Optional<Decision> evaluate(ReplayCombatSession session,
            List<ReplayCombatEvent> source, int minEvents, double minDamage) {
        // Keeps events inside the inclusive session window whose target is a participant, whose
        // actor is absent or a participant, and whose damage is positive.
        List<ReplayCombatEvent> events = source.stream()
                .filter(event -> event.capturedAtEpochMs() >= session.startedAtEpochMs())
                .filter(event -> event.capturedAtEpochMs() <= session.lastActivityAtEpochMs())
                .filter(event -> session.participants().contains(event.targetUuid()))
                .filter(event -> event.actorUuid() == null
                        || session.participants().contains(event.actorUuid()))
                .filter(event -> event.damage() > 0)
                .toList();
        double damage = events.stream().mapToDouble(ReplayCombatEvent::damage).sum();
        // Both thresholds are inclusive: with minEvents 3 and minDamage 10, three events summing
        // exactly 10.0 pass.
        if (events.size() < minEvents || damage < minDamage) return Optional.empty();
        // On a tie, max keeps the first entry, and the LinkedHashMap orders targets by their first
        // event, so the earliest-hit target wins.
        UUID target = events.stream()
                .collect(Collectors.groupingBy(ReplayCombatEvent::targetUuid,
                        LinkedHashMap::new,
                        Collectors.summingDouble(ReplayCombatEvent::damage)))
                .entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElseThrow();
        return Optional.of(new Decision(target, events.size(), damage));
    }
}
