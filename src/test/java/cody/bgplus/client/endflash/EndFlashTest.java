/*
 * Checks that EndFlash, ticked once per call, brightens the sky and plays SOUND once every
 * endFlashIntervalTicks, and only in the minecraft:the_end dimension while enabled. Each test sets
 * the interval to 20 ticks with a fresh player and an empty sound log. Afterwards the player and
 * world are cleared, then one more tick lets EndFlash see that they are gone.
 */
package cody.bgplus.client.endflash;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndFlashTest {
    private static final class_310 mc = class_310.method_1551();
    private boolean enabled;
    private int interval;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void setUp() {
        ModConfig c = ModConfig.get();
        enabled = c.endFlashEnabled; interval = c.endFlashIntervalTicks;
        c.endFlashEnabled = true; c.endFlashIntervalTicks = 20;
        mc.field_1724 = new class_746();
        mc.serverEntry = null;
        mc.method_1483().played.clear();
    }

    @AfterEach
    void tearDown() {
        ModConfig c = ModConfig.get();
        c.endFlashEnabled = enabled; c.endFlashIntervalTicks = interval;
        mc.field_1724 = null; mc.field_1687 = null;
        EndFlash.tick(mc);
    }

    /**
     * Builds a client world keyed by the given dimension id.
     */
    static class_638 world(String dim) {
        return new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654(dim)));
    }

    /**
     * Ticks n times, then counts every recorded play of SOUND. The count is cumulative since setUp
     * cleared the log, not a count for this call alone.
     */
    private static int flashes(int ticks) {
        int sounds = 0;
        for (int i = 0; i < ticks; i++) EndFlash.tick(mc);
        for (var s : mc.method_1483().played) if (((class_1109) s).method_4775().toString().equals(EndFlash.SOUND)) sounds++;
        return sounds;
    }

    @Test
    void theEndSkyFlashesWithARumbleEachInterval() {
        mc.field_1687 = world("minecraft:the_end");
        // 26 ticks is the 20-tick interval plus a quarter of it (5), plus one.
        assertEquals(1, flashes(26), "one flash within interval + a quarter");
        assertTrue(EndFlash.brightness() > 0f);
        // After 52 ticks in total, two sounds have been recorded.
        assertEquals(2, flashes(26), "and the next one an interval later");
    }

    @Test
    void noFlashOutsideTheEndOrWhenSwitchedOff() {
        mc.field_1687 = world("minecraft:overworld");
        // No sound plays in 60 overworld ticks, which is three intervals.
        assertEquals(0, flashes(60));
        mc.field_1687 = world("minecraft:the_end");
        ModConfig.get().endFlashEnabled = false;
        assertEquals(0, flashes(60));
        // When the feature is off, brightness stays at 0.
        assertEquals(0f, EndFlash.brightness());
    }
}
