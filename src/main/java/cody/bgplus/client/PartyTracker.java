package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shared party state: when the party roster should next be re-read. */
@Environment(EnvType.CLIENT)
public final class PartyTracker {
    /** Time (ms) at which the party roster is due for a refresh; 0 when none is due. */
    public static volatile long refreshDueMs;

    private PartyTracker() {}
}
