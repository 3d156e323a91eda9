package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The expeditions that can be sent out to roll for a collectible goblin.
 * Bigger expeditions cost more, take longer and have better rarity odds.
 */
@Environment(EnvType.CLIENT)
public enum Expedition {
    //               label            costSecs   duration(ms)   findChance  rewardMult
    SCOUT("Scout the Tunnels", 120,      5L * 60_000L,   0.60, 2.0),
    /**
     * Durations are long products in milliseconds. Example: 60L * 60_000L is 3_600_000 ms, one
     * hour. findChance is a probability between 0 and 1.
     */
    RAID ("Raid a Caravan",    600,      20L * 60_000L,  0.80, 2.5),
    DEEP ("Plunder the Deep",  1_800,    60L * 60_000L,  1.00, 3.0);

    public final String displayName;
    public final int costSeconds;
    public final long durationMs;
    public final double findChance;
    public final double rewardMult;
    public static final Expedition[] ALL = values();

    Expedition(String displayName, int costSeconds, long durationMs, double findChance, double rewardMult) {
        this.displayName = displayName; this.costSeconds = costSeconds; this.durationMs = durationMs;
        this.findChance = findChance; this.rewardMult = rewardMult;
    }

    /**
     * Dividing by 1000.0 keeps fractional seconds. Example: 300_000 ms gives 300.0.
     */
    public double durationSeconds() { return durationMs / 1000.0; }
}
