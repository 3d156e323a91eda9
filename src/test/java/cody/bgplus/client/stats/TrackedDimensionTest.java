/*
 * Checks that TrackedDimension.from maps exact dimension ids, including the bare sunken_cells id,
 * and rejects near-misses. It also checks the Myrk and dungeon flags of the mapped constants.
 */
package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TrackedDimensionTest {

    @Test
    void dimensionIdsMapToTrackedDimensions() {
        assertEquals(TrackedDimension.MYRK, TrackedDimension.from("minecraft:resource"));
        assertEquals(TrackedDimension.KROGNARS_BASTION, TrackedDimension.from("blockgame:krognars_bastion"));
        assertEquals(TrackedDimension.SUNKEN_CELLS, TrackedDimension.from("sunken_cells"));
        // Untracked ids give null rather than a default constant.
        assertNull(TrackedDimension.from("minecraft:overworld"));
        assertNull(TrackedDimension.from("blockgame:resource"), "Myrk needs the full minecraft:resource id");

        assertTrue(TrackedDimension.MYRK.isMyrk());
        assertFalse(TrackedDimension.MYRK.isDungeon());
        assertTrue(TrackedDimension.SUNKEN_CELLS.isDungeon());
    }
}
