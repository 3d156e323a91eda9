/*
 * Checks that EmoteOptions limits playback speed and that copy fills null fields with defaults in
 * an object independent of the source.
 */
package cody.bgplus.client.emote;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmoteOptionsTest {

    @Test
    void speedIsClampedForPlayback() {
        EmoteOptions o = new EmoteOptions();
        o.speed = 0f;
        // Speeds at or below 0.01 fall back to 1, not to a small minimum, while 0.5 passes through
        // unchanged.
        assertEquals(1f, o.speedClamped());
        o.speed = 0.01f;
        assertEquals(1f, o.speedClamped());
        o.speed = 0.5f;
        assertEquals(0.5f, o.speedClamped());
        o.speed = 6f;
        // Speeds above the limit are capped at 4.
        assertEquals(4f, o.speedClamped());
    }

    @Test
    void copyFillsMissingValuesWithDefaultsAndIsIndependent() {
        EmoteOptions o = new EmoteOptions();
        o.loop = null;
        o.sound = null;
        o.groundAnchor = null;
        o.speed = 9f;
        o.lockFacing = true;
        // A null loop is reported as LOOP.
        assertEquals(EmoteOptions.LoopMode.LOOP, o.loopMode());

        EmoteOptions c = o.copy();
        assertEquals(EmoteOptions.LoopMode.LOOP, c.loop);
        assertEquals("", c.sound);
        assertEquals("", c.groundAnchor);
        // copy keeps the speed unclamped; only speedClamped applies the limit.
        assertEquals(9f, c.speed, "speed copied raw");
        assertTrue(c.lockFacing);

        c.loop = EmoteOptions.LoopMode.HOLD;
        // Changing the copy leaves the original's null loop as it was.
        assertNull(o.loop);
    }
}
