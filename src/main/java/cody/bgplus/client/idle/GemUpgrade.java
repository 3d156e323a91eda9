package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The Gem web: upgrades bought with gems. Each branch grows from a root node and leads to one-shot ULTIMATES.
 * Abyssal upgrades sit past the ultimates; the abyssal ultimates need progress in two branches.
 */
@Environment(EnvType.CLIENT)
public enum GemUpgrade {

    /**
     * Constructor order is name, description, branch, baseCost, costStep, maxLevel, prerequisite,
     * its required level, gx, gy. A root has a null prerequisite and reqLevel 0. A prerequisite
     * must be a constant declared above its dependant, because Java rejects a forward reference to
     * a later enum constant.
     */
    GOLDEN_TOUCH   ("Golden Touch", "+10% production per level", Branch.PRODUCTION, 1, 1, 50, null, 0, 42f, 26f),
    MIDAS_PILE     ("Midas Pile", "+2% production per goblin type / lvl", Branch.PRODUCTION, 1, 1, 10, GOLDEN_TOUCH, 2, 35f, 2f),
    /**
     * Cost runs baseCost + costStep * level. For this node the first level costs 8, and the fifth
     * and last costs 8 + 5 * 4 = 28.
     */
    COMPOUND_GREED ("Compound Greed", "x1.35 production per level", Branch.PRODUCTION, 8, 5, 5, MIDAS_PILE, 2, 26f, 2f),
    DEEPER_POCKETS  ("Deeper Pockets", "+2h offline cap per level", Branch.OFFLINE, 1, 1, 8, null, 0, 56f, 24f),
    DREAM_PLUNDER   ("Dream Plunder", "+3% offline rate per level", Branch.OFFLINE, 2, 1, 10, DEEPER_POCKETS, 2, 62f, 12f),
    ETERNAL_SNOOZE  ("Eternal Snooze", "+4h offline cap per level", Branch.OFFLINE, 4, 2, 5, DREAM_PLUNDER, 2, 68f, 26f),
    SWIFT_SCOUTS   ("Swift Scouts", "-8% expedition time per level", Branch.EXPEDITION, 1, 1, 8, null, 0, 41f, 49f),
    LUCKY_CHARM    ("Lucky Charm", "+5% find chance per level", Branch.EXPEDITION, 2, 1, 6, SWIFT_SCOUTS, 2, 30f, 46f),
    PACK_LEADER    ("Pack Leader", "+8% find chance per level", Branch.EXPEDITION, 4, 2, 5, LUCKY_CHARM, 2, 25f, 65f),
    GOBLIN_INHERITANCE  ("Goblin Inheritance", "start each dive +1 goblin level / lvl", Branch.DIVE, 1, 1, 20, null, 0, 61f, 52f),
    VETERAN_HORDE       ("Veteran Horde", "keep 8% of goblin levels on ascend / lvl", Branch.DIVE, 3, 2, 5, GOBLIN_INHERITANCE, 2, 74f, 51f),
    /**
     * A node may share a prerequisite with others. GOBLIN_INHERITANCE at level 2 unlocks three
     * DIVE nodes.
     */
    FRENZY_MASTERY      ("Frenzy Mastery", "+25% Frenzy duration per level", Branch.DIVE, 2, 1, 5, GOBLIN_INHERITANCE, 2, 76f, 70f),
    SOUL_HOARD      ("Soul Hoard", "+25% Gem soul-power per level", Branch.SOUL, 2, 1, 8, null, 0, 51f, 60f),
    /**
     * reqLevel can exceed 2. This node needs SOUL_HOARD at 3 of its 8 levels.
     */
    GEM_RESONANCE   ("Gem Resonance", "+1 Gem per ascension per level", Branch.SOUL, 2, 1, 10, SOUL_HOARD, 3, 50f, 74f),
    PROSPECTORS_EYE ("Prospector's Eye", "+10% Gems earned per level", Branch.SOUL, 3, 2, 5, SOUL_HOARD, 2, 44f, 66f),
    DEEP_VEINS      ("Deep Veins", "+1 Gem per 2 layers descended / level", Branch.SOUL, 4, 3, 5, GEM_RESONANCE, 3, 58f, 70f),
    GREED_INCARNATE("Greed Incarnate", "x1.20 production per level", Branch.PRODUCTION, 5, 4, 5, GOLDEN_TOUCH, 4, 31f, 25f),
    TREASURE_SENSE ("Treasure Sense", "+jackpot wandering-goblin odds / lvl", Branch.EXPEDITION, 3, 2, 5, SWIFT_SCOUTS, 2, 42f, 64f),
    HOARDERS_MEMORY     ("Hoarder's Memory", "keep 2 collected goblins on ascend / lvl", Branch.DIVE, 4, 2, 5, GOBLIN_INHERITANCE, 2, 64f, 74f),
    // Each level gives EVERY collected goblin a chance to carry over on ascend.
    COLLECTORS_INSTINCT ("Collector's Instinct", "+8% chance to keep EACH collected goblin on ascend / lvl", Branch.DIVE, 4, 3, 5, HOARDERS_MEMORY, 2, 70f, 86f),
    CLICK_SURGE    ("Click Surge", "clicks gain 5% of your rate/sec per level", Branch.PRODUCTION, 3, 2, 5, GOLDEN_TOUCH, 3, 43f, 2f),
    DREAM_TIDE      ("Dream Tide", "+4% offline rate but -0.5h cap / level", Branch.OFFLINE, 4, 2, 5, DREAM_PLUNDER, 3, 69f, 2f),
    ROYAL_DECREE        ("Royal Decree", "Goblin King +1% per level (each King lvl)", Branch.DIVE, 4, 2, 5, FRENZY_MASTERY, 2, 78f, 90f),
    SECOND_WIND         ("Second Wind", "-8% Frenzy cooldown per level", Branch.DIVE, 3, 2, 5, FRENZY_MASTERY, 2, 88f, 82f),
    // The Pied Piper branch: roll for a BURST of bonus goblins each expedition. Ultimate: 1 guaranteed.
    STICKY_FINGERS ("Sticky Fingers", "+12% chance for a bonus goblin / expedition / lvl", Branch.EXPEDITION, 3, 2, 5, PACK_LEADER, 2, 21f, 47f),
    GRABBY_HANDS   ("Grabby Hands", "+1 bonus-goblin roll / expedition / lvl", Branch.EXPEDITION, 4, 2, 4, STICKY_FINGERS, 2, 10f, 50f),
    BOTTOMLESS_SACK("Bottomless Sack", "+1 to the expedition bonus-goblin cap / lvl", Branch.EXPEDITION, 4, 2, 4, GRABBY_HANDS, 2, 11f, 33f),
    /**
     * Ultimates use costStep 0 and maxLevel 1, so they are bought once at baseCost. Their
     * prerequisite's reqLevel equals that node's maxLevel (GRABBY_HANDS 4 of 4), so the ultimate
     * needs it maxed. A reqLevel above the prerequisite's maxLevel could never be met.
     */
    PIED_PIPER     ("Pied Piper", "ULTIMATE: 1 guaranteed bonus goblin / expedition", Branch.EXPEDITION, 150, 0, 1, GRABBY_HANDS, 4, 2f, 48f),
    // Symmetric catch branch: TREASURE_SENSE-> KEEN_SNOUT -> QUICK_PAWS -> LOOT_GOGGLES.
    KEEN_SNOUT     ("Keen Snout", "+12% chance for a bonus goblin / catch / lvl", Branch.EXPEDITION, 3, 2, 5, TREASURE_SENSE, 2, 36f, 59f),
    QUICK_PAWS     ("Quick Paws", "+1 bonus-goblin roll / catch / lvl", Branch.EXPEDITION, 4, 2, 4, KEEN_SNOUT, 2, 40f, 76f),
    LOOT_GOGGLES   ("Loot Goggles", "+1 to the catch bonus-goblin cap / lvl", Branch.EXPEDITION, 4, 2, 4, QUICK_PAWS, 2, 34f, 77f),
    /**
     * Needs GEM_RESONANCE at 10, which is its maximum.
     */
    ETERNAL_SOUL    ("Eternal Soul", "ULTIMATE: x2 Gem soul-power", Branch.SOUL, 185, 0, 1, GEM_RESONANCE, 10, 50f, 88f),
    GILDED_AVARICE("Gilded Avarice", "ULTIMATE: x2 ALL production", Branch.PRODUCTION, 150, 0, 1, COMPOUND_GREED, 5, 18f, 17f),
    ENDLESS_SLUMBER("Endless Slumber", "ULTIMATE: x1.15 offline rate", Branch.OFFLINE, 150, 0, 1, DREAM_TIDE, 5, 80f, 2f),
    IMMORTAL_HORDE      ("Immortal Horde", "ULTIMATE: keep 25% of goblin levels on ascend", Branch.DIVE, 150, 0, 1, VETERAN_HORDE, 5, 83f, 54f),

    // ========================== ABYSSAL line ===============================
    VOID_GREED     ("Void Greed", "x1.5 production per level", Branch.PRODUCTION, 60, 35, 12, GILDED_AVARICE, 1, true, 14f, 2f),
    DREAMLESS_VOID ("Dreamless Void", "+2% offline rate per level", Branch.OFFLINE, 45, 28, 12, ENDLESS_SLUMBER, 1, true, 94f, 2f),
    ABYSSAL_HORDE       ("Abyssal Horde", "+2 starting goblin levels per level", Branch.DIVE, 52, 28, 10, IMMORTAL_HORDE, 1, true, 93f, 62f),
    // Raises both expedition and catch find chance.
    VOID_HARVEST   ("Void Harvest", "+15% expedition + catch find chance / lvl", Branch.EXPEDITION, 45, 25, 8, PIED_PIPER, 1, true, 2f, 83f),
    VOID_SOUL       ("Void Soul", "+10% Gem soul-power per level", Branch.SOUL, 60, 35, 12, ETERNAL_SOUL, 1, true, 56f, 98f),

    // ============================ Cross-fractures ==========================
    // Need a level from TWO branches: rewards a hybrid "border build".
    ABYSS_HEART     ("Abyss Heart", "ABYSSAL ULT: x3 production AND x1.5 soul-power", Branch.SOUL, 375, 0, 1, GILDED_AVARICE, 1, ETERNAL_SOUL, 1, true, 19f, 88f),
    MAW_OF_RUIN         ("Maw of Ruin", "ABYSSAL ULT: keep 55% goblin levels on ascend & x1.25 offline", Branch.DIVE, 375, 0, 1, IMMORTAL_HORDE, 1, ENDLESS_SLUMBER, 1, true, 86f, 32f),
    GLUTTONS_CROWN("Glutton's Crown", "ABYSSAL ULT: x2.5 production AND +50% find chance", Branch.PRODUCTION, 375, 0, 1, GILDED_AVARICE, 1, PIED_PIPER, 1, true, 2f, 2f);

    /** Tree branches with their label and colour. */
    @Environment(EnvType.CLIENT)
    public enum Branch {
        /**
         * Every colour carries 0xFF in its top byte.
         */
        PRODUCTION("Production", 0xFFE0A93B),   // amber
        OFFLINE("Offline", 0xFF7FB7FF),         // ice
        EXPEDITION("Expeditions", 0xFF5DCAA5),  // sea green
        DIVE("Dive", 0xFFF0997B),               // warm orange
        SOUL("Soul", 0xFFC08CFF);               // violet

        public final String label;
        public final int color;

        Branch(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    public final String displayName;
    public final String description;

    public final Branch branch;

    /** Gem cost = baseCost + costStep * currentLevel (simple affordable curve; ultimates are one-shots). */
    public final int baseCost;
    public final int costStep;
    public final int maxLevel;

    /** Tree prerequisite: must reach requires at reqLevel (null = root). reqLevel 0 = none. */
    public final GemUpgrade requires;
    public final int reqLevel;

    /** Optional SECOND prerequisite (null/0 = none). Used for cross-branch fractures, so both branches must be progressed to unlock. */
    public final GemUpgrade requires2;
    public final int reqLevel2;

    /** Abyssal tier. */
    public final boolean abyssal;

    /**
     * Default position of the node in the gem web.
     * {@link GemWebLayout} can override these at runtime; use {@link GemWebLayout#gx(GemUpgrade)}/{@link GemWebLayout#gy(GemUpgrade)}, not these, for rendering.
     */
    public final float gx;
    public final float gy;

    /**
     * Every other constructor delegates here. requires2 null with reqLevel2 0 means no second
     * prerequisite.
     */
    GemUpgrade(String displayName, String description, Branch branch, int baseCost, int costStep, int maxLevel,
               GemUpgrade requires, int reqLevel, GemUpgrade requires2, int reqLevel2, boolean abyssal, float gx, float gy) {
        this.displayName = displayName;
        this.description = description;
        this.branch = branch;
        this.baseCost = baseCost;
        this.costStep = costStep;
        this.maxLevel = maxLevel;
        this.requires = requires;
        this.reqLevel = reqLevel;
        this.requires2 = requires2;
        this.reqLevel2 = reqLevel2;
        this.abyssal = abyssal;
        this.gx = gx;
        this.gy = gy;
    }

    /**
     * Plain node: no second prerequisite, not abyssal.
     */
    GemUpgrade(String displayName, String description, Branch branch, int baseCost, int costStep, int maxLevel,
               GemUpgrade requires, int reqLevel, float gx, float gy) {
        this(displayName, description, branch, baseCost, costStep, maxLevel, requires, reqLevel, null, 0, false, gx, gy);
    }

    /**
     * Abyssal flag only; still no second prerequisite.
     */
    GemUpgrade(String displayName, String description, Branch branch, int baseCost, int costStep, int maxLevel,
               GemUpgrade requires, int reqLevel, boolean abyssal, float gx, float gy) {
        this(displayName, description, branch, baseCost, costStep, maxLevel, requires, reqLevel, null, 0, abyssal, gx, gy);
    }

    /** Cost of the NEXT level given current, used for display + buying. */
    public int costAt(int currentLevel) {
        // Plain int arithmetic on the current level. At level 0 this returns baseCost.
        return baseCost + costStep * currentLevel;
    }

    /** One-shot keystones (description starts with ULTIMATE or ABYSSAL ULT). */
    public boolean isUltimate() {
        // Ultimate status comes only from the description prefix. Renaming "ULTIMATE" or "ABYSSAL
        // ULT" in a description changes it, whatever the cost or maxLevel.
        return description.startsWith("ULTIMATE") || description.startsWith("ABYSSAL ULT");
    }

    /**
     * Cached because values() builds a new array on each call. Writing into it changes the order
     * for every reader.
     */
    public static final GemUpgrade[] ALL = values();
}
