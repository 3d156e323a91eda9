package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The goblin species. Owning {@code k} of one adds {@code k * baseRate} coins/sec; total rate is the sum over all species at their current levels. Ordered cheapest to
 * strongest. Costs compound by {@link GoblinEconomy#GOBLIN_COST_GROWTH} per level.
 */
@Environment(EnvType.CLIENT)
public enum Goblin {
    /**
     * The ordinal is the index into goblin level arrays in GoblinEconomy, so reordering constants
     * reassigns levels to other species.
     */
    GRUNT      ("Grunt",       1,        10L),
    CUTPURSE   ("Cutpurse",    2,        55L),
    TUNNEL_RAT ("Tunnel-Rat",  3,       300L),
    WARBOSS    ("Warboss",     4,     1_600L),
    HEXCRONE   ("Hexcrone",    5,     9_000L),
    WARLORD    ("Warlord",     6,    50_000L),
    HOARD_WYRM ("Hoard-Wyrm",  7,   280_000L);

    public final String displayName;
    public final int baseRate;
    public final long baseCost; // level-1 purchase cost

    public static final Goblin[] ALL = values();
    public static final int COUNT = ALL.length;

    Goblin(String displayName, int baseRate, long baseCost) {
        this.displayName = displayName;
        this.baseRate = baseRate;
        this.baseCost = baseCost;
    }
}
