/*
 * Tests the idle reminder. tick samples the player's position on each call and restarts an idle
 * clock on horizontal movement. pollNudge reports true once four idle minutes pass, then at most
 * once a minute, and only in a world on a remote server that passes the config filter with the
 * reminder enabled. Setup primes a fresh sample, and teardown leaves the world so that no sample
 * carries over into the next test.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.lang.reflect.Field;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reminder reads System.currentTimeMillis() and keeps its clock in private statics, so the
 * tests age the "last move" and "last nudge" stamps through reflection instead of waiting minutes.
 */
class GoblinIdleReminderTest {

    /**
     * Milliseconds in one minute, the unit used to age the private time stamps.
     */
    private static final long MINUTE = 60_000L;

    private final class_310 mc = class_310.method_1551();
    private class_746 player;

    private static void setStatic(String name, long value) throws Exception {
        Field f = GoblinIdleReminder.class.getDeclaredField(name);
        f.setAccessible(true);
        // The fields are static, so null is passed as the instance.
        f.setLong(null, value);
    }

    /** Pretends the last recorded move happened {@code ms} ago. */
    private static void idleFor(long ms) throws Exception {
        setStatic("lastMoveMs", System.currentTimeMillis() - ms);
    }

    @BeforeEach
    void onRemoteServer() throws Exception {
        TestEnv.init();
        player = new class_746();
        mc.field_1724 = null;
        GoblinIdleReminder.tick(mc); // forget any sample from an earlier test
        // Zeroing the last nudge keeps a nudge from an earlier test from throttling this one.
        setStatic("lastNudgeMs", 0L);
        mc.field_1724 = player;
        mc.field_1687 = new class_638(class_5321.method_29179(
                class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654("minecraft:overworld")));
        mc.serverEntry = new class_642("Blockgame", "play.blockgame.info");
        // A server entry with integratedServer false is the remote-server case, the only one in
        // which the reminder fires.
        mc.integratedServer = false;
        GoblinIdleReminder.tick(mc); // first sample starts the idle clock
    }

    @AfterEach
    void leaveWorld() {
        mc.field_1724 = null;
        mc.field_1687 = null;
        mc.serverEntry = null;
        mc.integratedServer = false;
        GoblinIdleReminder.tick(mc);
    }

    @Test
    void firesAfterFourIdleMinutesThenAtMostOncePerMinute() throws Exception {
        assertFalse(GoblinIdleReminder.pollNudge(), "fired right after joining");
        idleFor(4 * MINUTE - 5_000);
        // Five seconds short of four minutes stays quiet, while one second past four minutes
        // fires.
        assertFalse(GoblinIdleReminder.pollNudge(), "fired before four minutes");

        idleFor(4 * MINUTE + 1_000);
        assertTrue(GoblinIdleReminder.pollNudge());
        assertFalse(GoblinIdleReminder.pollNudge(), "repeated within a minute");

        setStatic("lastNudgeMs", System.currentTimeMillis() - MINUTE - 1_000);
        // Aging the last nudge to 61 seconds ago lets the still-idle player be nudged again.
        assertTrue(GoblinIdleReminder.pollNudge(), "no repeat after a minute still idle");
    }

    @Test
    void horizontalMovementRestartsTheIdleClockButLookingUpOrJumpingDoesNot() throws Exception {
        idleFor(5 * MINUTE);
        player.y += 3; // vertical only
        // Only y changes by 3 blocks, so the idle clock keeps its five minutes and the nudge still
        // fires.
        GoblinIdleReminder.tick(mc);
        assertTrue(GoblinIdleReminder.pollNudge());

        setStatic("lastNudgeMs", 0L);
        idleFor(5 * MINUTE);
        player.x += 0.02; // below the 0.03 block threshold
        // 0.02 is under the threshold, so no move is recorded; the next 0.02 is measured from the
        // same recorded position, 0.04 in total, and that does count.
        GoblinIdleReminder.tick(mc);
        // Slow drift adds up from the last recorded move: 0.04 blocks in total counts.
        player.x += 0.02;
        GoblinIdleReminder.tick(mc);
        assertFalse(GoblinIdleReminder.pollNudge(), "drift of 0.04 blocks did not count as moving");

        idleFor(5 * MINUTE);
        player.z -= 1;
        // A full block along z is plain horizontal movement and restarts the clock.
        GoblinIdleReminder.tick(mc);
        assertFalse(GoblinIdleReminder.pollNudge(), "walking did not reset the idle clock");
    }

    @Test
    void staysQuietOffRemoteServersWhenDisabledOrOutOfTheWorld() throws Exception {
        ModConfig cfg = ModConfig.get();
        idleFor(10 * MINUTE);

        mc.integratedServer = true; // singleplayer
        assertFalse(GoblinIdleReminder.pollNudge(), "singleplayer");
        mc.integratedServer = false;

        class_642 server = mc.serverEntry;
        mc.serverEntry = null;
        assertFalse(GoblinIdleReminder.pollNudge(), "no server");
        mc.serverEntry = server;

        String filter = cfg.serverFilter;
        cfg.serverFilter = "someotherserver";
        try {
            // The filter is put back in finally so a failed assertion cannot leave the later
            // checks filtered out.
            assertFalse(GoblinIdleReminder.pollNudge(), "server filtered out");
        } finally {
            cfg.serverFilter = filter;
        }

        boolean enabled = cfg.goblinIdleReminderEnabled;
        cfg.goblinIdleReminderEnabled = false;
        try {
            assertFalse(GoblinIdleReminder.pollNudge(), "reminder disabled");
        } finally {
            cfg.goblinIdleReminderEnabled = enabled;
        }

        // Leaving the world forgets the sample, and time outside a world never counts as idle.
        mc.field_1724 = null;
        GoblinIdleReminder.tick(mc);
        assertFalse(GoblinIdleReminder.pollNudge(), "no position sample");
        mc.field_1724 = player;
        GoblinIdleReminder.tick(mc);
        // Rejoining takes a new first sample, which restarts the idle clock, so the ten minutes
        // set earlier no longer count.
        assertFalse(GoblinIdleReminder.pollNudge(), "idle clock did not restart on rejoin");

        // Every gate open again: it fires.
        idleFor(10 * MINUTE);
        assertTrue(GoblinIdleReminder.pollNudge());
    }
}
