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

    /** True while at least one cooldown has time left. */
    public static synchronized boolean hasActive() {
        long now = System.currentTimeMillis();
        endsAtMs.values().removeIf(end -> end <= now);
        return !endsAtMs.isEmpty();
    }
}
