package cody.bgplus.client.idle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Single-goblin pulls for expeditions and wandering.
 *
 * <p>A rarity is chosen by weight (only tiers up to {@code maxRarityOrdinal}
 * count), then an uncollected goblin of that rarity is picked. If none of that
 * rarity is left, any uncollected goblin in range is picked instead.</p>
 */
@Environment(EnvType.CLIENT)
public final class Gacha {

    private Gacha() {}

    /** Rarity weights per draw source (COMMON..LEGENDARY). */
    private static final double[] W_SCOUT = {70, 25,  5,  0,  0};
    private static final double[] W_RAID  = {35, 35, 22,  7,  1};
    private static final double[] W_DEEP  = {10, 25, 35, 22,  8};
    private static final double[] W_WANDER= {80, 18,  2,  0,  0};

    private static double[] weights(Expedition e) {
        // This switch has no default, so adding an Expedition constant without a case here fails
        // to compile.
        return switch (e) {
            case SCOUT -> W_SCOUT;
            case RAID  -> W_RAID;
            case DEEP  -> W_DEEP;
        };
    }

    /** Roll an expedition pull using this expedition's rarity weights. */
    public static CollectibleGoblin rollExpedition(Expedition e, Set<String> collected, int maxRarityOrdinal, Random rng) {
        return roll(weights(e), collected, maxRarityOrdinal, rng);
    }

    /** Roll a wandering pull using the wandering rarity weights. */
    public static CollectibleGoblin rollWandering(Set<String> collected, int maxRarityOrdinal, Random rng) {
        return roll(W_WANDER, collected, maxRarityOrdinal, rng);
    }

    private static CollectibleGoblin roll(double[] weights, Set<String> collected, int maxRarityOrdinal, Random rng) {
        List<CollectibleGoblin> avail = new ArrayList<>();
        for (CollectibleGoblin g : CollectibleGoblin.ALL) {
            // collected holds enum name() values.
            if (g.rarity.ordinal() <= maxRarityOrdinal && !collected.contains(g.name())) avail.add(g);
        }
        // Returns null once every goblin in range is collected.
        if (avail.isEmpty()) return null;

        double total = 0;
        for (Rarity rar : Rarity.ALL) if (rar.ordinal() <= maxRarityOrdinal) total += weights[rar.ordinal()];
        Rarity chosen = Rarity.COMMON;
        // If every weight in range is 0, COMMON is used. Example: SCOUT with maxRarityOrdinal 1
        // gives a total of 95, and r < 70 picks COMMON.
        if (total > 0) {
            double r = rng.nextDouble() * total;
            for (Rarity rar : Rarity.ALL) {
                if (rar.ordinal() > maxRarityOrdinal) continue;
                r -= weights[rar.ordinal()];
                if (r < 0) { chosen = rar; break; }
            }
        }
        List<CollectibleGoblin> pool = new ArrayList<>();
        for (CollectibleGoblin g : avail) if (g.rarity == chosen) pool.add(g);
        // If no uncollected goblin has the chosen rarity, any uncollected goblin in range can be
        // drawn, including one whose tier has weight 0.
        if (pool.isEmpty()) pool = avail;
        return pool.get(rng.nextInt(pool.size()));
    }
}
