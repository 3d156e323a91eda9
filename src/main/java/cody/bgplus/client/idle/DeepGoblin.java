/*
 * Defines the fixed Deep goblin tiers, each holding a display name, base rate, base cost, the
 * layer that unlocks it, the main goblin tier it boosts and the boost added per level. Unlock
 * layers run from one to eight in declaration order, and both rate and cost rise with each tier.
 */
package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Deep goblin tiers. Each Deep goblin boosts one main goblin tier per level,
 * or every tier when it has no boost target.
 */
@Environment(EnvType.CLIENT)
public enum DeepGoblin {

    PIT_DIGGER    ("Pit-Digger",                   12,        25_000_000L,    1, Goblin.GRUNT,     0.03),
    GLOOM_SAPPER  ("Gloom-Sapper",                 40,        70_000_000L,    2, Goblin.CUTPURSE,  0.05),
    CAVE_SHRIEKER ("Cave-Shrieker",                130,       180_000_000L,   3, Goblin.TUNNEL_RAT,0.08),
    ABYSS_STOKER  ("Abyss-Stoker",                 420,       480_000_000L,   4, Goblin.WARBOSS,   0.12),
    VOID_TITHER   ("Void Tithe-Taker",             1_400,     1_300_000_000L, 5, Goblin.HEXCRONE,  0.17),
    MAW_WARDEN    ("Maw-Warden",                   4_500,     3_400_000_000L, 6, Goblin.WARLORD,   0.23),
    BROODKEEPER   ("Deepwyrm Broodkeeper",         15_000,    9_000_000_000L, 7, Goblin.HOARD_WYRM,0.30),
    /**
     * With no target, this tier's smaller per-level boost applies to every main goblin tier.
     */
    SUNLESS_MAGNATE("The Sunless Magnate",         50_000,   24_000_000_000L, 8, null,            0.08); // null = global boost

    public final String displayName;
    public final int baseRate;
    public final long baseCost;
    public final int unlockLayer;
    public final Goblin boostTarget; // null = boosts every goblin tier
    public final double boostPerLevel;

    /**
     * Cached once because values() builds a new array on each call; the order matches the
     * declaration order.
     */
    public static final DeepGoblin[] ALL = values();
    public static final int COUNT = ALL.length;

    DeepGoblin(String displayName, int baseRate, long baseCost, int unlockLayer,
               Goblin boostTarget, double boostPerLevel) {
        this.displayName = displayName;
        this.baseRate = baseRate;
        this.baseCost = baseCost;
        this.unlockLayer = unlockLayer;
        this.boostTarget = boostTarget;
        this.boostPerLevel = boostPerLevel;
    }

    public String boostTargetLabel() {
        // A null target gives the fixed label instead of being dereferenced.
        return boostTarget == null ? "all goblins" : boostTarget.displayName;
    }
}
