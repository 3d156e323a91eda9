package cody.bgplus.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Ability cooldowns reported by the server, by ability name, with the time each one ends. */
@Environment(EnvType.CLIENT)
public final class CooldownTracker {
    private static final Map<String, Long> endsAtMs = new LinkedHashMap<>();

    private CooldownTracker() {}

    /** Starts (or restarts) a cooldown of {@code durationMs} for {@code ability}. */
    public static synchronized void start(String ability, long durationMs) {
        endsAtMs.remove(ability);
        endsAtMs.put(ability, System.currentTimeMillis() + durationMs);
    }

    /** The running cooldowns, oldest first, with the milliseconds each has left. */
    public static synchronized Map<String, Long> active() {
        long now = System.currentTimeMillis();
        endsAtMs.values().removeIf(end -> end <= now);
        Map<String, Long> out = new LinkedHashMap<>();
        endsAtMs.forEach((name, end) -> out.put(name, end - now));
        return out;
    }

    /** True while at least one cooldown has time left. */
    public static boolean hasActive() {
        return !active().isEmpty();
    }
}
