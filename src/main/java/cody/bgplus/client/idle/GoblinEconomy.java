package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pure-Java goblin-army economy: cost curves & rate maths. Exponential growth is computed in log10
 * so large values stay representable. Zero Minecraft deps.
 */
@Environment(EnvType.CLIENT)
public final class GoblinEconomy {
    private GoblinEconomy() {}

    /**
     * Each next goblin of the same type costs {@code 1.10x} the last (exponential). A balance lever: raise for a harder/slower climb, lower
     * for a faster one.
     */
    public static final double GOBLIN_COST_GROWTH = 1.10;
    /**
     * Precomputed so cost = base * 10^(level * log10 1.10) = base * 1.10^level.
     */
    private static final double LOG10_GROWTH = Math.log10(GOBLIN_COST_GROWTH);

    /** The base click value. */
    public static final BigDouble CLICK_BASE = BigDouble.of(1.0);

    /** Default offline-accrual window (hours). */
    public static final double DEFAULT_OFFLINE_CAP_HOURS = 8.0;

    /** Number of campaign layers. */
    public static final int CAMPAIGN_LAYERS = 10;

    /** The plunder base for the Gem yield. */
    public static final double GEM_BASE_PLUNDER = 3.5e7;

    /** How strongly collected goblins deepen the plunder. */
    public static final double COLLECTION_DEPTH_BONUS = 0.20;

    /** A bigger sack: click value = 1 + level. */
    public static BigDouble clickValue(int sackLevel) {
        // Negative levels clamp to 0, so a click is always worth at least 1.
        return BigDouble.of(1.0 + Math.max(0, sackLevel));
    }

    /** Cost of the next Bigger sack level: 50 * 1.15^level (clicker). */
    private static final double SACK_GROWTH = 1.15;

    public static BigDouble biggerSackCost(int level) {
        // Level 0 costs 50. Level 10 costs 50 * 1.15^10, about 202.
        return BigDouble.of(50.0).multiply(BigDouble.fromLog10(level * Math.log10(SACK_GROWTH)));
    }

    /** Goblin King multiplier: 1 + 0.05 * level (clicker). */
    public static double kingMultiplier(int level) {
        // Negative levels clamp to 0. Level 10 gives x1.5.
        return 1.0 + 0.05 * Math.max(0, level);
    }

    /** Cost of the next Goblin King level: 2000 * 1.25^level (clicker). */
    private static final double KING_GROWTH = 1.25;

    public static BigDouble goblinKingCost(int level) {
        return BigDouble.of(2000.0).multiply(BigDouble.fromLog10(level * Math.log10(KING_GROWTH)));
    }

    /** Frenzy: 60s duration, 480s cooldown, x4 base growing +1 per level (clicker). */
    public static final long FRENZY_DURATION_MS = 60_000L;

    public static final long FRENZY_COOLDOWN_MS = 480_000L;

    public static double frenzyMultiplier(int level) {
        // Level 0 means no Frenzy bonus (x1). Level 1 jumps straight to x4, and level 3 gives x6.
        return level <= 0 ? 1.0 : 4.0 + (level - 1);
    }

    /** Cost of the next Frenzy level: 5000 * 1.3^level (clicker). */
    private static final double FRENZY_GROWTH = 1.3;

    public static BigDouble frenzyCost(int level) {
        return BigDouble.of(5000.0).multiply(BigDouble.fromLog10(level * Math.log10(FRENZY_GROWTH)));
    }

    /** Cost growth of the REPEATABLE Deep Goblins: gentler curve so they keep paying. */
    public static final double DEEP_COST_GROWTH = 1.12;

    private static final double LOG10_DEEP_GROWTH = Math.log10(DEEP_COST_GROWTH);

    /** Cost of a Deep Goblin at its current level. */
    public static BigDouble costOfDeep(DeepGoblin g, int currentLevel) {
        return BigDouble.of(g.baseCost).multiply(BigDouble.fromLog10(currentLevel * LOG10_DEEP_GROWTH));
    }

    /** Abyssal goblin cost at its current level (same repeatable curve as the Deep line). */
    public static BigDouble costOfAbyssal(AbyssalGoblin g, int currentLevel) {
        return BigDouble.of(g.baseCost).multiply(BigDouble.fromLog10(currentLevel * LOG10_DEEP_GROWTH));
    }

    /** Cost of the NEXT single goblin of type g, when you already own {@code currentLevel} of them. */
    public static BigDouble costOf(Goblin g, int currentLevel) {
        // Example: a GRUNT at level 10 costs 10 * 1.10^10, about 25.9.
        return BigDouble.of(g.baseCost).multiply(BigDouble.fromLog10(currentLevel * LOG10_GROWTH));
    }

    /**
     * Total production (coins/sec) from a goblin-level vector: {@code sum levels[i] * baseRate[i] * multiplier}.
     *
     * @param multiplier overall production multiplier (1.0 for none)
     */
    public static BigDouble ratePerSecond(int[] levels, double multiplier) {
        BigDouble sum = BigDouble.ZERO;
        // levels needs at least Goblin.COUNT entries; any extra entries are ignored.
        for (int i = 0; i < Goblin.COUNT; i++) {
            int lvl = levels[i];
            // The cast to double comes before the multiply, so baseRate * lvl cannot overflow int.
            if (lvl > 0) sum = sum.add(BigDouble.of((double) Goblin.ALL[i].baseRate * lvl));
        }
        // Skips the multiply when there is no multiplier.
        return multiplier == 1.0 ? sum : sum.multiply(multiplier);
    }

    /**
     * Total production INCLUDING the repeatable Deep Goblins: each Deep Goblin boosts its target goblin type (or every type when it has no target)
     * and adds its own base rate. levels are per-type, deepLevels per-Deep-goblin.
     */
    public static BigDouble ratePerSecond(int[] levels, int[] deepLevels, double multiplier) {
        // Aggregate the Deep boosts into one multiplier per goblin type.
        double[] boost = new double[Goblin.COUNT];
        // Boosts add up rather than compound. A 0.5 type boost plus a 0.2 all-types boost gives
        // x1.7, not x1.8.
        double allBoost = 0.0; // adds its boost to every per-type goblin.
        for (int d = 0; d < DeepGoblin.COUNT; d++) {
            int dl = deepLevels[d];
            if (dl <= 0) continue;
            DeepGoblin dg = DeepGoblin.ALL[d];
            // A null target means the boost applies to every goblin type.
            if (dg.boostTarget == null) allBoost += dg.boostPerLevel * dl; // buffs ALL
            else boost[dg.boostTarget.ordinal()] += dg.boostPerLevel * dl;
        }
        BigDouble sum = BigDouble.ZERO;
        for (int i = 0; i < Goblin.COUNT; i++) {
            int lvl = levels[i];
            if (lvl <= 0) continue;
            double mult = 1.0 + boost[i] + allBoost; // ONE multiplier
            sum = sum.add(BigDouble.of((double) Goblin.ALL[i].baseRate * lvl * mult));
        }
        for (int d = 0; d < DeepGoblin.COUNT; d++) {
            int dl = deepLevels[d];
            if (dl <= 0) continue;
            // A Deep Goblin's own base rate is not boosted by any Deep boost.
            sum = sum.add(BigDouble.of((double) DeepGoblin.ALL[d].baseRate * dl));
        }
        return multiplier == 1.0 ? sum : sum.multiply(multiplier);
    }

    /**
     * Total production INCLUDING the repeatable Deep line AND the ABYSSAL line: the Abyssal goblins add their plain base rate on top.
     */
    public static BigDouble ratePerSecond(int[] levels, int[] deepLevels, int[] abyssalLevels, double multiplier) {
        // Start from the Deep line's contribution.
        BigDouble sum = ratePerSecond(levels, deepLevels, 1.0);
        // The Deep total was taken with multiplier 1.0, so the real multiplier is applied once,
        // below, to both lines.
        for (int a = 0; a < AbyssalGoblin.COUNT; a++) {
            int al = abyssalLevels[a];
            if (al > 0) sum = sum.add(BigDouble.of((double) AbyssalGoblin.ALL[a].baseRate * al));
        }
        return multiplier == 1.0 ? sum : sum.multiply(multiplier);
    }

    /** Coins accrued over a fixed INTERVAL: {@code rate * seconds}. */
    public static BigDouble accrued(BigDouble ratePerSecond, double seconds) {
        // Zero or negative time yields zero, never a negative amount.
        if (seconds <= 0 || ratePerSecond.isZero()) return BigDouble.ZERO;
        return ratePerSecond.multiply(seconds);
    }

    /**
     * OFFLINE accrual: rate integrated over the real-time elapsed since you last played, SATURATED at the cap.
     */
    public static BigDouble offlineAccrued(BigDouble ratePerSecond, long elapsedMs, double capHours) {
        if (elapsedMs <= 0) return BigDouble.ZERO;
        // The default 8h cap is 28,800s, so 10h away pays only 8h. A negative cap makes seconds
        // negative, which returns zero.
        double seconds = Math.min(elapsedMs / 1000.0, capHours * 3600.0); // saturate at the cap
        return accrued(ratePerSecond, seconds);
    }

}
