package cody.bgplus.client.rune;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One kind of rune: copies with the same key stack together in the Rune Library.
 *
 * @param key     BGI item id (display name and rank when the rune has none)
 * @param display display name, formatting stripped
 * @param rank    the rune's tier; 0 = unranked
 */
@Environment(EnvType.CLIENT)
public record RuneEntry(String key, String display, String rarity, int rank, List<Stat> stats) {

    /** One stat line: its label ("Critical Strike Chance") and shown value ("+5%"). */
    @Environment(EnvType.CLIENT)
    public record Stat(String label, String value) {}
}
