/*
 * Samples Gacha pulls many times to check each source's rarity shares, the roster cap, that
 * collected goblins never repeat, and the fallback when the chosen tier is empty; it also checks
 * that bigger expeditions cost more, last longer and give rarer finds. shares runs a pull N times
 * and counts a fraction per rarity, and assertShares compares those fractions with percentages.
 * Each test seeds its own Random so sampled shares are the same on every run.
 */
package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class GachaTest {

    /**
     * With 20,000 pulls the standard error of a share near one half is about sqrt(0.25 / 20000) ≈
     * 0.0035, so the 0.015 tolerance is a little over four of them.
     */
    private static final int N = 20_000;

    /** Share of each rarity over N pulls with nothing collected. */
    private static double[] shares(Supplier<CollectibleGoblin> pull) {
        double[] share = new double[Rarity.ALL.length];
        // Each pull adds 1/N to its rarity's slot; callers pass no collected names, so the roster
        // never runs out and a pull is never null.
        for (int i = 0; i < N; i++) share[pull.get().rarity.ordinal()] += 1.0 / N;
        return share;
    }

    private static void assertShares(double[] expectedPercent, double[] actual) {
        for (int r = 0; r < expectedPercent.length; r++) {
            assertEquals(expectedPercent[r] / 100.0, actual[r], 0.015, "share of " + Rarity.ALL[r]);
        }
    }

    @Test
    void pullsFollowEachSourcesRarityWeights() {
        Random rng = new Random(42);
        Set<String> none = Set.of();
        // Each row gives percentages from COMMON upward; the max ordinal 4 leaves every listed
        // rarity in range.
        assertShares(new double[]{70, 25, 5, 0, 0}, shares(() -> Gacha.rollExpedition(Expedition.SCOUT, none, 4, rng)));
        assertShares(new double[]{35, 35, 22, 7, 1}, shares(() -> Gacha.rollExpedition(Expedition.RAID, none, 4, rng)));
        assertShares(new double[]{10, 25, 35, 22, 8}, shares(() -> Gacha.rollExpedition(Expedition.DEEP, none, 4, rng)));
        assertShares(new double[]{80, 18, 2, 0, 0}, shares(() -> Gacha.rollWandering(none, 4, rng)));
    }

    @Test
    void rosterCapLimitsRaritiesAndRenormalisesTheWeights() {
        Random rng = new Random(3);
        // At layer 1 only COMMON and UNCOMMON are in the roster: DEEP's 10:25 becomes 2/7 : 5/7.
        int maxR = CollectibleGoblin.rosterMaxRarityOrdinal(1);
        assertEquals(1, maxR);
        assertShares(new double[]{100 * 10 / 35.0, 100 * 25 / 35.0, 0, 0, 0},
                shares(() -> Gacha.rollExpedition(Expedition.DEEP, Set.of(), maxR, rng)));

        // A negative layer clamps to the lowest rarity and a huge one to the highest; the roster
        // grows from 16 goblins at layer 0 to 29 at layer 1 and covers the whole list by layer 99.
        assertEquals(0, CollectibleGoblin.rosterMaxRarityOrdinal(-4));
        assertEquals(Rarity.ALL.length - 1, CollectibleGoblin.rosterMaxRarityOrdinal(1_000_000_000_000L));
        assertEquals(16, CollectibleGoblin.rosterSize(0));
        assertEquals(29, CollectibleGoblin.rosterSize(1));
        assertEquals(CollectibleGoblin.ALL.length, CollectibleGoblin.rosterSize(99));
    }

    @Test
    void pullsNeverRepeatACollectedGoblinAndStopWhenTheRosterIsComplete() {
        Random rng = new Random(11);
        Set<String> collected = new HashSet<>();
        int maxR = CollectibleGoblin.rosterMaxRarityOrdinal(2); // COMMON..RARE: 39 goblins
        int roster = CollectibleGoblin.rosterSize(2);
        // Exactly rosterSize(2) pulls must each find a new goblin; a false from add would mean a
        // repeated name.
        for (int i = 0; i < roster; i++) {
            CollectibleGoblin g = Gacha.rollExpedition(Expedition.RAID, collected, maxR, rng);
            assertNotNull(g, "pull " + i + " found nothing with goblins left");
            assertTrue(g.rarity.ordinal() <= maxR);
            assertTrue(collected.add(g.name()), "repeated " + g);
        }
        // With every goblin in range collected, both kinds of pull return null.
        assertNull(Gacha.rollExpedition(Expedition.RAID, collected, maxR, rng));
        assertNull(Gacha.rollWandering(collected, maxR, rng));
    }

    @Test
    void emptyChosenTierFallsBackToAnyUncollectedGoblinInRange() {
        // SCOUT gives EPIC and LEGENDARY weight 0, but once everything else is collected a pull
        // still finds one of them.
        Set<String> collected = new HashSet<>();
        // Collects every goblin from COMMON to RARE, leaving only EPIC and LEGENDARY to find.
        for (CollectibleGoblin g : CollectibleGoblin.ALL) if (g.rarity.ordinal() <= Rarity.RARE.ordinal()) collected.add(g.name());
        Random rng = new Random(5);
        // Fifty pulls, so the fallback is checked across many random tier choices, not one.
        for (int i = 0; i < 50; i++) {
            CollectibleGoblin g = Gacha.rollExpedition(Expedition.SCOUT, collected, 4, rng);
            assertNotNull(g);
            assertTrue(g.rarity == Rarity.EPIC || g.rarity == Rarity.LEGENDARY, "got " + g);
        }
        // With only COMMON in range and all commons collected there is nothing to find.
        Set<String> commons = new HashSet<>();
        for (CollectibleGoblin g : CollectibleGoblin.ofRarity(Rarity.COMMON)) commons.add(g.name());
        // Max ordinal 0 allows only COMMON, so with all commons collected the wandering pull
        // returns null.
        assertNull(Gacha.rollWandering(commons, 0, rng));
    }

    @Test
    void biggerExpeditionsCostMoreTakeLongerAndFindRarerGoblins() {
        assertEquals(300.0, Expedition.SCOUT.durationSeconds());
        assertEquals(1_200.0, Expedition.RAID.durationSeconds());
        assertEquals(3_600.0, Expedition.DEEP.durationSeconds());
        // Starts below any possible mean so the first expedition passes the check.
        double lastMeanRarity = -1;
        for (int i = 0; i < Expedition.ALL.length; i++) {
            Expedition e = Expedition.ALL[i];
            assertTrue(e.findChance > 0 && e.findChance <= 1.0, e + " findChance");
            if (i > 0) {
                Expedition prev = Expedition.ALL[i - 1];
                assertTrue(e.costSeconds > prev.costSeconds, e + " cost");
                assertTrue(e.durationMs > prev.durationMs, e + " duration");
                assertTrue(e.findChance >= prev.findChance, e + " find chance");
                assertTrue(e.rewardMult > prev.rewardMult, e + " reward");
            }
            // Each expedition gets a fresh Random(9), so all of them are sampled from the same
            // seed.
            Random rng = new Random(9);
            double[] share = shares(() -> Gacha.rollExpedition(e, Set.of(), 4, rng));
            // Mean rarity ordinal weighted by share; from the weights above, SCOUT is 0.25 + 0.10
            // = 0.35, RAID 0.35 + 0.44 + 0.21 + 0.04 = 1.04 and DEEP 0.25 + 0.70 + 0.66 + 0.32 =
            // 1.93, so each beats the one before.
            double mean = 0;
            for (int r = 0; r < share.length; r++) mean += r * share[r];
            assertTrue(mean > lastMeanRarity, e + " odds are not better than the smaller expedition");
            lastMeanRarity = mean;
        }
    }
}
