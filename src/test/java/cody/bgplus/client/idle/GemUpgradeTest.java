/*
 * Checks the GemUpgrade tree as data: how a level's cost is reached, that each branch has exactly
 * one root, that every required prerequisite level can be reached, and where ultimates and abyssal
 * nodes sit. Each test walks GemUpgrade.ALL and checks every node's fields, so a new node breaking
 * one of these rules fails here.
 */
package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GemUpgradeTest {

    @Test
    void levelCostRisesByItsStepFromTheBaseCost() {
        // Cost rises by a fixed step per level: COMPOUND_GREED goes from 8 at level 0 to 28 at
        // level 4, a step of 5, and GOLDEN_TOUCH from 1 to 50 over 49 levels, a step of 1.
        assertEquals(8, GemUpgrade.COMPOUND_GREED.costAt(0));
        assertEquals(28, GemUpgrade.COMPOUND_GREED.costAt(4)); // fifth and last level
        assertEquals(1, GemUpgrade.GOLDEN_TOUCH.costAt(0));
        assertEquals(50, GemUpgrade.GOLDEN_TOUCH.costAt(49));
        assertEquals(375, GemUpgrade.ABYSS_HEART.costAt(0));
    }

    @Test
    void everyPrerequisiteCanBeMetAndEachBranchHasOneRoot() {
        Map<GemUpgrade.Branch, GemUpgrade> roots = new EnumMap<>(GemUpgrade.Branch.class);
        for (GemUpgrade u : GemUpgrade.ALL) {
            assertTrue(u.maxLevel >= 1 && u.baseCost >= 1 && u.costStep >= 0, u + " cost/level");
            if (u.requires == null) {
                assertEquals(0, u.reqLevel, u + " root with a required level");
                assertFalse(u.abyssal, u + " abyssal root");
                // put returns any root already stored for the branch, so a non-null result means a
                // second root.
                assertNull(roots.put(u.branch, u), "second root in " + u.branch + ": " + u);
                continue;
            }
            // A required level above the prerequisite's max could never be reached.
            assertTrue(u.reqLevel >= 1 && u.reqLevel <= u.requires.maxLevel, u + " needs " + u.requires + " " + u.reqLevel);
            // Only abyssal nodes may take a prerequisite from another branch.
            if (!u.abyssal) assertEquals(u.branch, u.requires.branch, u + " grows from another branch");
            if (u.requires2 != null) {
                assertTrue(u.reqLevel2 >= 1 && u.reqLevel2 <= u.requires2.maxLevel, u + " second prerequisite");
            } else {
                assertEquals(0, u.reqLevel2, u + " has a reqLevel2 without requires2");
            }
        }
        // Every Branch value needs a root, not just the branches that appear in ALL.
        assertEquals(GemUpgrade.Branch.values().length, roots.size(), "roots: " + roots);
    }

    @Test
    void ultimatesAreOneShotsAndAbyssalNodesSitPastThem() {
        int ultimates = 0;
        for (GemUpgrade u : GemUpgrade.ALL) {
            // An ultimate has a single level at a flat cost and requires its prerequisite at that
            // prerequisite's max level.
            if (u.isUltimate()) {
                ultimates++;
                assertEquals(1, u.maxLevel, u + " maxLevel");
                assertEquals(0, u.costStep, u + " costStep");
                // An ultimate needs its prerequisite maxed.
                assertEquals(u.requires.maxLevel, u.reqLevel, u + " needs " + u.requires + " maxed");
            }
            if (u.abyssal) {
                assertTrue(u.requires.isUltimate(), u + " sits after non-ultimate " + u.requires);
                if (u.requires2 != null) assertTrue(u.requires2.isUltimate(), u + " second prerequisite");
            }
            // Cross-fractures (abyssal ultimates) need two different branches.
            if (u.abyssal && u.isUltimate()) {
                assertNotNull(u.requires2, u + " has only one prerequisite");
                assertNotEquals(u.requires.branch, u.requires2.branch, u + " needs two branches");
            }
        }
        // The tree holds exactly eight ultimates; VOID_GREED is checked as a node that is not one.
        assertEquals(8, ultimates);
        assertFalse(GemUpgrade.VOID_GREED.isUltimate());
        assertTrue(GemUpgrade.GLUTTONS_CROWN.isUltimate());
    }
}
