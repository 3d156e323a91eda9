/*
 * Checks LootButtonLayout's button bounds, enabling and labels against ModConfig values, and
 * restores every changed config field in a finally block because the config is shared. bounds
 * returns {x, y, width, height} from an origin plus the button's entries in the config arrays.
 * With the 6 px-per-glyph font the expected width is (glyphs × 6 + 12) × scale and the height is
 * 12 × scale.
 */
package cody.bgplus.client.loot;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_327;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LootButtonLayoutTest {
    private static final class_327 FONT = new class_327(); // 6 px per glyph

    @BeforeAll
    static void env() {
        TestEnv.init();
    }

    @Test
    void boundsComeFromTheConfigArraysOfTheSizeClass() {
        ModConfig cfg = ModConfig.get();
        float[] x = cfg.lootBtnX, y = cfg.lootBtnY, s = cfg.lootBtnScale, xl = cfg.lootBtnXLarge;
        try {
            // Only index 2, the DEPOSIT_ALL entry, carries distinct values, so reading any other
            // entry would give the wrong result.
            cfg.lootBtnX = new float[]{0, 0, 100.4f, 0, 0};
            cfg.lootBtnY = new float[]{0, 0, 50f, 0, 0};
            cfg.lootBtnScale = new float[]{1, 1, 1.5f, 1, 1};
            cfg.lootBtnXLarge = new float[]{0, 0, 300f, 0, 0};

            // "Deposit All" is 11 glyphs: (66 + 12) * 1.5 = 117 wide, 12 * 1.5 = 18 high.
            assertArrayEquals(new int[]{110, 70, 117, 18},
                    LootButtonLayout.bounds(LootButtonLayout.DEPOSIT_ALL, 10, 20, cfg, FONT, false));
            // With the last argument true, x comes from lootBtnXLarge: 10 + 300 = 310.
            assertEquals(310, LootButtonLayout.bounds(LootButtonLayout.DEPOSIT_ALL, 10, 20, cfg, FONT, true)[0]);
        } finally {
            cfg.lootBtnX = x; cfg.lootBtnY = y; cfg.lootBtnScale = s; cfg.lootBtnXLarge = xl;
        }
    }

    @Test
    void missingOrShortArraysFallBackToTheDefaultColumn() {
        ModConfig cfg = ModConfig.get();
        float[] x = cfg.lootBtnX, y = cfg.lootBtnY, s = cfg.lootBtnScale;
        try {
            // A one-element array, null and an empty array all lack an entry for DEPOSIT_MATCH.
            // Each falls back to its default: x 180, y 46 and scale 1, measured from the origin 0,
            // 0.
            cfg.lootBtnX = new float[]{1f};
            cfg.lootBtnY = null;
            cfg.lootBtnScale = new float[0];
            // "Deposit Match" is 13 glyphs: 78 + 12 = 90 wide at scale 1.
            assertArrayEquals(new int[]{180, 4 + 3 * 14, 90, 12},
                    LootButtonLayout.bounds(LootButtonLayout.DEPOSIT_MATCH, 0, 0, cfg, FONT, false));
        } finally {
            cfg.lootBtnX = x; cfg.lootBtnY = y; cfg.lootBtnScale = s;
        }
    }

    @Test
    void lockButtonNeedsBothTogglesAndItsLabelFollowsEnforcement() {
        ModConfig cfg = ModConfig.get();
        boolean master = cfg.slotLockEnabled, button = cfg.slotLockButtonEnabled, enforced = cfg.slotLockEnforced,
                deposit = cfg.depositAllEnabled;
        try {
            cfg.slotLockEnabled = true; cfg.slotLockButtonEnabled = true;
            // LOCK needs both slotLockEnabled and slotLockButtonEnabled; turning off the first
            // alone disables it.
            assertTrue(LootButtonLayout.enabled(cfg, LootButtonLayout.LOCK));
            cfg.slotLockEnabled = false;
            assertFalse(LootButtonLayout.enabled(cfg, LootButtonLayout.LOCK));
            cfg.depositAllEnabled = false;
            assertFalse(LootButtonLayout.enabled(cfg, LootButtonLayout.DEPOSIT_ALL));

            cfg.slotLockEnforced = true;
            // The label names the opposite of the current state: "Unlock Slots" while enforced,
            // "Lock Slots" otherwise.
            assertEquals("Unlock Slots", LootButtonLayout.label(LootButtonLayout.LOCK, cfg));
            cfg.slotLockEnforced = false;
            assertEquals("Lock Slots", LootButtonLayout.label(LootButtonLayout.LOCK, cfg));
        } finally {
            cfg.slotLockEnabled = master; cfg.slotLockButtonEnabled = button; cfg.slotLockEnforced = enforced;
            cfg.depositAllEnabled = deposit;
        }
    }
}
