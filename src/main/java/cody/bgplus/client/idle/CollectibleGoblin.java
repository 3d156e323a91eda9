package cody.bgplus.client.idle;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The collectible goblins you can pull from expeditions and wandering — a
 * roster to fill out, weighted by rarity.
 */
@Environment(EnvType.CLIENT)
public enum CollectibleGoblin {
    // Common (16)
    SNOTRAG("Snotrag", Rarity.COMMON), GRIBBLE("Gribble", Rarity.COMMON), WARTNOSE("Wartnose", Rarity.COMMON),
    MUCKFOOT("Muckfoot", Rarity.COMMON), BOGEY("Bogey", Rarity.COMMON), DRIBBLES("Dribbles", Rarity.COMMON),
    SQUELCH("Squelch", Rarity.COMMON), PHLEGMWAD("Phlegmwad", Rarity.COMMON), TOEJAM("Toejam", Rarity.COMMON),
    EARWAX_PETE("Earwax Pete", Rarity.COMMON), NOSTRILDAMUS("Nostrildamus", Rarity.COMMON),
    CRUSTY("Crusty", Rarity.COMMON), PUSBOIL("Pusboil", Rarity.COMMON), SNARFTONGUE("Snarftongue", Rarity.COMMON),
    GUNK("Gunk", Rarity.COMMON), MUCUS_MIKE("Mucus Mike", Rarity.COMMON),
    // Uncommon (13)
    SNEAKTHIEF("Sneakthief", Rarity.UNCOMMON), BONECHEWER("Bonechewer", Rarity.UNCOMMON),
    COINBITER("Coinbiter", Rarity.UNCOMMON), GROMHILDA("Gromhilda", Rarity.UNCOMMON), FESTER("Fester", Rarity.UNCOMMON),
    KNUCKLEBUMPS("Knucklebumps", Rarity.UNCOMMON), WRETCHEN("Wretchen", Rarity.UNCOMMON),
    SNAGGLETOOTH("Snaggletooth", Rarity.UNCOMMON), RASHPUTIN("Rashputin", Rarity.UNCOMMON),
    GNASHGILL("Gnashgill", Rarity.UNCOMMON), SCABIGAIL("Scabigail", Rarity.UNCOMMON),
    PICKPOCKET_PAT("Pickpocket Pat", Rarity.UNCOMMON), GROBBULUS_JR("Grobbulus Jr.", Rarity.UNCOMMON),
    // Rare (10)
    GUTSPILLER("Gutspiller", Rarity.RARE), HEXTOOTH("Hextooth", Rarity.RARE), EMBERLICK("Emberlick", Rarity.RARE),
    GRIZZLEFANG("Grizzlefang", Rarity.RARE), MOLDRED("Moldred", Rarity.RARE), VEXNARD("Vexnard", Rarity.RARE),
    CACKLESNOT("Cacklesnot", Rarity.RARE), BRIMSTINA("Brimstina", Rarity.RARE),
    THROGG("Throgg the Lesser", Rarity.RARE), MAWGGOT("Mawggot", Rarity.RARE),
    // Epic (7)
    SKULLCRUSHER("Skullcrusher", Rarity.EPIC), GOLDMADNESS("Goldmadness", Rarity.EPIC),
    VOIDCREEP("Voidcreep", Rarity.EPIC), DREADWATTLE("Dreadwattle", Rarity.EPIC),
    MAGGOTLORD("Maggotlord", Rarity.EPIC), PYRETHIA("Pyrethia", Rarity.EPIC), GOREBELLY("Gorebelly", Rarity.EPIC),
    // Legendary (5)
    GOBLIN_BARON("The Goblin Baron", Rarity.LEGENDARY), OLD_KING_GRIME("Old King Grime", Rarity.LEGENDARY),
    FESTERWOMB("Mother Festerwomb", Rarity.LEGENDARY), SNOTSWORTH("Lord Snotsworth III", Rarity.LEGENDARY),
    THE_UNWASHED("The Unwashed One", Rarity.LEGENDARY);

    public final String displayName;
    public final Rarity rarity;
    /**
     * Gacha matches collected goblins by name(), not displayName, so renaming a constant changes
     * its key in collected sets.
     */
    public static final CollectibleGoblin[] ALL = values();

    CollectibleGoblin(String displayName, Rarity rarity) { this.displayName = displayName; this.rarity = rarity; }

    /** Goblins of a given rarity. */
    public static List<CollectibleGoblin> ofRarity(Rarity r) {
        // The result follows enum declaration order.
        List<CollectibleGoblin> out = new ArrayList<>();
        for (CollectibleGoblin g : ALL) if (g.rarity == r) out.add(g);
        return out;
    }

    /** How many goblins of a given rarity exist. */
    public static int countOfRarity(Rarity r) {
        // Example: COMMON gives 16 and LEGENDARY gives 5.
        int n = 0;
        for (CollectibleGoblin g : ALL) if (g.rarity == r) n++;
        return n;
    }

    // ── Scaling roster ────────────────────────────────────────────────────
    // One more rarity tier is unlocked per layer, up to the highest rarity.

    /** Highest rarity ordinal available at this layer. */
    public static int rosterMaxRarityOrdinal(long layer) {
        // Negative layers count as layer 0, so COMMON is always in the roster. Example: layer 2
        // allows ordinals 0..2. The result is capped at the last Rarity ordinal, which also keeps
        // the int cast in range.
        if (layer < 0) return 0;
        return (int) Math.min(Rarity.ALL.length - 1, layer);
    }

    /** Is this goblin's rarity tier unlocked at this layer? */
    public boolean inRoster(long layer) {
        // Depends on Rarity declaration order; reordering Rarity changes which goblins each layer
        // unlocks.
        return rarity.ordinal() <= rosterMaxRarityOrdinal(layer);
    }

    /** Size of the roster at this layer. */
    public static int rosterSize(long layer) {
        // Example: layer 0 gives the 16 commons, and layer 1 gives 29 (16 + 13).
        int n = 0;
        for (CollectibleGoblin g : ALL) if (g.inRoster(layer)) n++;
        return n;
    }

}
