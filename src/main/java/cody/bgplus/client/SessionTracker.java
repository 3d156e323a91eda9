/*
 * Keeps the session totals in static fields, with every accessor synchronized on the class so
 * updates and reads from different threads don't interleave. reset() clears the start time, coin
 * sum and XP map together, the add methods accumulate, and xpDescending() returns a sorted copy
 * rather than the live map.
 */
package cody.bgplus.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Totals of the current play session (since the last join): coins and XP per profession. */
@Environment(EnvType.CLIENT)
public final class SessionTracker {
    /**
     * Set when the class loads, so until the first reset() the session counts from whenever this
     * class was first used.
     */
    private static long startMs = System.currentTimeMillis();
    private static long coins;
    private static final Map<String, Long> xp = new LinkedHashMap<>();

    private SessionTracker() {}

    /** Starts a new session now. */
    public static synchronized void reset() {
        startMs = System.currentTimeMillis();
        coins = 0;
        xp.clear();
    }

    public static synchronized long startMs() {
        return startMs;
    }

    public static synchronized long coins() {
        return coins;
    }

    public static synchronized void addCoins(int amount) {
        coins += amount;
    }

    public static synchronized void addXp(String profession, int delta) {
        // A null profession or a zero delta adds nothing; negative deltas are still merged, so a
        // profession's total can fall.
        if (profession == null || delta == 0) return;
        xp.merge(profession, (long) delta, Long::sum);
    }

    /** XP gained per profession, largest first. */
    public static synchronized Map<String, Long> xpDescending() {
        Map<String, Long> sorted = new LinkedHashMap<>();
        xp.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }
}
