package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GoblinEconomyTest {

    private static void assertNear(double expected, BigDouble actual) {
        assertEquals(expected, actual.toDouble(), Math.abs(expected) * 1e-9, () -> "got " + actual);
    }

    @Test
    void goblinCostsStartAtBaseCostAndCompoundPerOwnedLevel() {
        // Main line: x1.10 per goblin owned. A GRUNT at level 10 costs 10 * 1.10^10.
        assertNear(10, GoblinEconomy.costOf(Goblin.GRUNT, 0));
        assertNear(10 * Math.pow(1.10, 10), GoblinEconomy.costOf(Goblin.GRUNT, 10));
        assertNear(280_000 * 1.10, GoblinEconomy.costOf(Goblin.HOARD_WYRM, 1));
        // Deep and Abyssal lines share the gentler x1.12 curve.
        assertNear(25_000_000 * Math.pow(1.12, 5), GoblinEconomy.costOfDeep(DeepGoblin.PIT_DIGGER, 5));
        assertNear(80_000_000_000.0 * 1.12 * 1.12, GoblinEconomy.costOfAbyssal(AbyssalGoblin.GULF_TYRANT, 2));
        // A grunt at level 10,000 costs about 1e414, past double range, and still has the right magnitude.
        BigDouble late = GoblinEconomy.costOf(Goblin.GRUNT, 10_000);
        assertEquals(1 + (long) Math.floor(10_000 * Math.log10(1.10)), late.exponent);
    }

    @Test
    void clickerUpgradesCostsAndEffects() {
        assertNear(50, GoblinEconomy.biggerSackCost(0));
        assertNear(50 * Math.pow(1.15, 10), GoblinEconomy.biggerSackCost(10));
        assertNear(2000 * Math.pow(1.25, 3), GoblinEconomy.goblinKingCost(3));
        assertNear(5000 * Math.pow(1.3, 4), GoblinEconomy.frenzyCost(4));

        // A click is worth 1 + sack level, never below 1.
        assertNear(1, GoblinEconomy.clickValue(0));
        assertNear(6, GoblinEconomy.clickValue(5));
        assertNear(1, GoblinEconomy.clickValue(-3));
        // Frenzy: no bonus before level 1, then x4 growing by one per level.
        assertEquals(1.0, GoblinEconomy.frenzyMultiplier(0));
        assertEquals(4.0, GoblinEconomy.frenzyMultiplier(1));
        assertEquals(6.0, GoblinEconomy.frenzyMultiplier(3));
    }

    @Test
    void productionSumsLevelsTimesBaseRateTimesMultiplier() {
        int[] levels = new int[Goblin.COUNT];
        levels[Goblin.GRUNT.ordinal()] = 10;    // 10 * 1
        levels[Goblin.WARBOSS.ordinal()] = 3;   // 3 * 4
        levels[Goblin.CUTPURSE.ordinal()] = -2; // ignored
        assertNear(22, GoblinEconomy.ratePerSecond(levels, 1.0));
        assertNear(55, GoblinEconomy.ratePerSecond(levels, 2.5));
        assertTrue(GoblinEconomy.ratePerSecond(new int[Goblin.COUNT], 3.0).isZero());
    }

    @Test
    void deepGoblinBoostsAddUpAndTheirOwnRateIsUnboosted() {
        int[] levels = new int[Goblin.COUNT];
        levels[Goblin.GRUNT.ordinal()] = 10;
        levels[Goblin.CUTPURSE.ordinal()] = 5;
        int[] deep = new int[DeepGoblin.COUNT];
        deep[DeepGoblin.PIT_DIGGER.ordinal()] = 10;     // +0.30 to grunts only
        deep[DeepGoblin.SUNLESS_MAGNATE.ordinal()] = 1; // +0.08 to every type
        double grunts = 10 * 1 * (1 + 0.30 + 0.08);     // additive, not compounded
        double cutpurses = 5 * 2 * (1 + 0.08);
        double deepOwn = 10 * 12 + 1 * 50_000;
        assertNear(grunts + cutpurses + deepOwn, GoblinEconomy.ratePerSecond(levels, deep, 1.0));
        assertNear(2 * (grunts + cutpurses + deepOwn), GoblinEconomy.ratePerSecond(levels, deep, 2.0));

        // Abyssal goblins add their base rate, and the multiplier is applied once to everything.
        int[] abyssal = new int[AbyssalGoblin.COUNT];
        abyssal[AbyssalGoblin.GULF_TYRANT.ordinal()] = 2;
        assertNear(3 * (grunts + cutpurses + deepOwn + 2 * 150_000),
                GoblinEconomy.ratePerSecond(levels, deep, abyssal, 3.0));
    }

    @Test
    void offlineEarningsAreRateTimesTimeCappedAtTheWindow() {
        BigDouble rate = BigDouble.of(2);
        assertNear(2 * 3600, GoblinEconomy.offlineAccrued(rate, 3_600_000L, GoblinEconomy.DEFAULT_OFFLINE_CAP_HOURS));
        // 10 hours away with the default 8 h cap pays 8 hours.
        assertNear(2 * 8 * 3600, GoblinEconomy.offlineAccrued(rate, 10 * 3_600_000L, 8.0));
        assertTrue(GoblinEconomy.offlineAccrued(rate, 0, 8.0).isZero());
        assertTrue(GoblinEconomy.offlineAccrued(rate, -5_000, 8.0).isZero());
        assertTrue(GoblinEconomy.offlineAccrued(rate, 3_600_000L, -1.0).isZero());
        assertTrue(GoblinEconomy.offlineAccrued(BigDouble.ZERO, 3_600_000L, 8.0).isZero());
        assertNear(2 * 90, GoblinEconomy.accrued(rate, 90));
    }
}
