/*
 * Checks ProfileTracker's static counter of expected automatic profile reads and the
 * remaining-time arithmetic of BuffEffect.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProfileTrackerTest {

    @Test
    void autoReadRequestsAreCountedAndConsumesFloorAtZero() {
        // The counter is static and shared, so it is zeroed first. Three consumes after two
        // expects must leave 0, not -1.
        ProfileTracker.pendingAutoReads = 0;
        long before = System.currentTimeMillis();
        ProfileTracker.expectAutoRead();
        ProfileTracker.expectAutoRead();
        assertEquals(2, ProfileTracker.pendingAutoReads);
        assertTrue(ProfileTracker.lastAutoProfileTime >= before);

        ProfileTracker.consumeAutoRead();
        ProfileTracker.consumeAutoRead();
        ProfileTracker.consumeAutoRead();
        assertEquals(0, ProfileTracker.pendingAutoReads);
    }

    @Test
    void buffCountsDownFromReadTimeAndStopsAtZero() {
        ProfileTracker.BuffEffect buff = new ProfileTracker.BuffEffect("+5% Defense", 60);
        // Read at 10000 ms with 60 s: at 25500 ms, 15.5 s have passed, leaving 44.5, reported as
        // 45. At 200000 ms the result stops at 0.
        assertEquals(45, buff.remainingSecs(25_500, 10_000));
        assertEquals(0, buff.remainingSecs(200_000, 10_000));
    }
}
