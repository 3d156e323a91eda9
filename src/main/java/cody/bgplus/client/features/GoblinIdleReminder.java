package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Idle reminder: reports when the player hasn't moved horizontally for
 * {@link #THRESHOLD_MS} while connected to an allowed remote server.
 *
 * <p>State machine:
 *  <ul>
 *    <li>{@code lastX/Z/lastMoveMs} updated by {@link #tick} whenever the
 *        player moves more than the movement threshold.</li>
 *    <li>{@link #pollNudge} returns true once idle exceeds the threshold,
 *        then at most once per {@link #REPEAT_MS}.</li>
 *  </ul>
 */
@Environment(EnvType.CLIENT)
public final class GoblinIdleReminder {

    /** 4 minutes of standing still before the nudge fires. */
    private static final long THRESHOLD_MS = 4L * 60_000L;

    /** Re-trigger cadence once the nudge has fired — re-prompt once
     *  per 60 s if the user still hasn't moved. */
    private static final long REPEAT_MS = 60_000L;

    /** Position deltas below this threshold (squared blocks) don't
     *  count as "moving". */
    private static final double MOVE_EPS_SQ = 0.0009;       // (0.03 blocks)²

    private GoblinIdleReminder() {}

    private static double lastX, lastZ;
    private static boolean hasSample = false;
    private static long lastMoveMs = 0L;
    private static long lastNudgeMs = 0L;

    /** Per-tick sampler; resets tracking when not in a world. */
    public static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            hasSample = false;
            return;
        }
        double x = mc.field_1724.method_23317();
        double z = mc.field_1724.method_23321();
        long now = System.currentTimeMillis();
        if (!hasSample) {
            // The first sample after entering a world starts the idle clock at now, so time spent
            // outside a world never counts as idle.
            lastX = x; lastZ = z; lastMoveMs = now;
            hasSample = true;
            return;
        }
        double dx = x - lastX, dz = z - lastZ;
        // Only horizontal movement counts. The distance is measured from the last recorded move,
        // not the last tick, so slow drift adds up: at 0.02 blocks per tick it registers as a move
        // on the second tick.
        if (dx * dx + dz * dz > MOVE_EPS_SQ) {
            lastX = x; lastZ = z; lastMoveMs = now;
        }
    }

    /** Returns true to fire the nudge on this tick (≤ once per minute). */
    public static boolean pollNudge() {
        if (!ModConfig.get().goblinIdleReminderEnabled) return false;
        class_310 mc = class_310.method_1551();
        if (!ServerGuard.isAllowed()) return false;
        // Only on a remote server, never in singleplayer.
        if (mc.method_1558() == null || mc.method_1496()) return false;

        long now = System.currentTimeMillis();
        // With no position sample yet, idle time is unknown, so no nudge fires.
        if (!hasSample) return false;
        if (now - lastMoveMs < THRESHOLD_MS) return false;
        // Throttle re-prompts.
        if (now - lastNudgeMs < REPEAT_MS) return false;
        lastNudgeMs = now;
        return true;
    }

}
