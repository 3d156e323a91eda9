package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Abyssal goblin tiers, each with a base rate, base cost, unlock layer and a
 * global boost per level.
 */
@Environment(EnvType.CLIENT)
public enum AbyssalGoblin {

    /**
     * baseCost must be a long because these costs exceed the int range (80_000_000_000 > 2^31).
     * Unlock layers step by two, from 11 to 19.
     */
    GULF_TYRANT      ("Gulf-Tyrant",      150_000,   80_000_000_000L,   11, 0.05),
    NIGHT_SOVEREIGN  ("Night-Sovereign",  450_000,  250_000_000_000L,   13, 0.08),
    DROWNED_COLOSSUS ("Drowned Colossus", 1_300_000, 800_000_000_000L,   15, 0.12),
    STARLESS_PROPHET ("Starless Prophet", 4_000_000, 2_500_000_000_000L, 17, 0.17),
    THE_END_BELOW    ("The End Below",    12_000_000,8_000_000_000_000L, 19, 0.23);

    public final String displayName;
    public final int baseRate;
    public final long baseCost;
    /** Minimum layer needed to purchase this Abyssal. */
    public final int unlockLayer;
    public final double globalBoostPerLevel;

    /**
     * values() returns a new array on every call. ALL holds one copy, and COUNT is its length.
     */
    public static final AbyssalGoblin[] ALL = values();
    public static final int COUNT = ALL.length;

    AbyssalGoblin(String displayName, int baseRate, long baseCost,
                  int unlockLayer, double globalBoostPerLevel) {
        this.displayName = displayName;
        this.baseRate = baseRate;
        this.baseCost = baseCost;
        this.unlockLayer = unlockLayer;
        this.globalBoostPerLevel = globalBoostPerLevel;
    }
}
