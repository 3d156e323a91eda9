package cody.bgplus.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

@Environment(EnvType.CLIENT)
public class ProfileTracker {

    public static final int SLOT_COUNT = 9;
    public static final class_1799[] buffSlots = new class_1799[SLOT_COUNT];
    public static long lastReadTime = 0;

    static {
        // Every slot starts as class_1799.field_8037, so no slot is ever null.
        Arrays.fill(buffSlots, class_1799.field_8037);
    }

    /** Timestamp of the most recent expectAutoRead() call */
    public static volatile long lastAutoProfileTime = 0;

    /**
     * Counter of auto-triggered profile reads in-flight.
     * A counter (not a boolean) so several requests before a consume are not lost.
     */
    public static volatile int pendingAutoReads = 0;

    /** Call before sending a server command that will open the profile menu */
    public static void expectAutoRead() {
        // Counting instead of setting a flag keeps back-to-back requests from being lost before
        // their consumes.
        pendingAutoReads++;
        lastAutoProfileTime = System.currentTimeMillis();
    }

    /** Decrements the pending counter if > 0 */
    public static void consumeAutoRead() {
        // Floors at zero, so a consume with nothing pending has no effect.
        if (pendingAutoReads > 0) pendingAutoReads--;
    }

    /** containerId of the most-recently-opened profile menu window, or -1 */
    public static int pendingProfileContainerId = -1;

    public static List<ActiveBuff> parsedBuffs = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    public static class BuffEffect {
        public final String label;
        public final int durationSecs;
        public BuffEffect(String label, int durationSecs) {
            this.label = label;
            this.durationSecs = durationSecs;
        }
        public int remainingSecs(long nowMs, long readTimeMs) {
            // Integer division truncates. Example: read at 10000 ms, now 25500 ms gives 15 s
            // elapsed, so a 60 s buff has 45 left. The result is clamped to 0 once the buff has
            // expired.
            int elapsed = (int) ((nowMs - readTimeMs) / 1000L);
            return Math.max(0, durationSecs - elapsed);
        }
    }

    @Environment(EnvType.CLIENT)
    public static class ActiveBuff {
        public final String name;
        public final List<BuffEffect> effects;
        public ActiveBuff(String name, List<BuffEffect> effects) {
            this.name = name;
            this.effects = effects;
        }
    }
}
