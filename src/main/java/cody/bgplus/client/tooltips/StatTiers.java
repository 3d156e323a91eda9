package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Stat-tier classification for item tooltips.
 *
 * <p>{@link #classify(String, Set, String)} derives a per-item {@link Theme}.
 * <ul>
 *   <li>The item's own profession (from its id, or its {@code SKILL_<X>} stat) wins first, so a Mining
 *       tool gets a Mining palette. If the item carries no stat of that profession (its EXP, SKILL or gathering speed)
 *       the theme falls back to its combat role.</li>
 *   <li>Otherwise (combat weapons/armour/accessories) the theme is the <em>combat archetype</em>
 *       resolved from a combat set name, else the stats present (healing power, magic, projectile,
 *       block, damage).</li>
 * </ul>
 * It's done like this, because:
 * <ul>
 *   <li>Combat items (weapons, armor, accessories like rings or necklaces) shouldn't have their stats colored based on a profession.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class StatTiers {
    private StatTiers() {}

    /** Detected combat role. {@link #GENERIC} = unclear/mixed. */
    @Environment(EnvType.CLIENT)
    public enum CombatArchetype { WARRIOR, GUARDIAN, ARCHER, MAGE, HEALER, GENERIC }

    // ---- defaults (data — externalisable to bgplus/stat-tiers.json) ----

    private static Set<String> PROFESSIONS = ordered(
            "HERBALISM", "MINING", "LOGGING", "FISHING", "ARCHAEOLOGY", "RUNECARVING", "COOKING", "ALCHEMY", "HUNTING");

    /** Extra tier-1 stats on profession gear, besides the profession's own EXP and SKILL stats. */
    private static Set<String> PROFESSION_PRIMARY_EXTRA = ordered("GATHERING_SPEED");
    private static Set<String> PROFESSION_SECONDARY = ordered("DEFENSE", "MAX_HEALTH", "DURABILITY_RESILIENCE");

    private static Set<String> COMBAT_PRIMARY = ordered(
            // fallback/generic combat-primary set; the other archetypes use ARCHETYPE_PRIMARY
            "WEAPON_DAMAGE", "MAGIC_DAMAGE", "PROJECTILE_DAMAGE", "ATTACK_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE",
            "HEALING_POWER", "DEFENSE", "MAX_HEALTH", "BLOCK_RATING", "BLOCK_POWER",
            "DAMAGE_REDUCTION", "PVE_DAMAGE_REDUCTION", "PVP_DAMAGE_REDUCTION");
    private static Set<String> COMBAT_SECONDARY = ordered(
            "CRITICAL_STRIKE_CHANCE", "CRITICAL_STRIKE_POWER", "ATTACK_SPEED", "COOLDOWN_REDUCTION",
            "HEALTH_REGENERATION", "HEALING_RECEIVED", "KNOCKBACK_RESISTANCE", "FALL_DAMAGE_REDUCTION",
            "MOVEMENT_SPEED", "BLOCK_COOLDOWN_REDUCTION", "PROJECTILE_DAMAGE_REDUCTION", "DURABILITY_RESILIENCE", "SKILL_DAMAGE");

    /** Per-archetype primary stats (Tier 1). */
    private static final Map<CombatArchetype, Set<String>> ARCHETYPE_PRIMARY = new LinkedHashMap<>();
    static {
        ARCHETYPE_PRIMARY.put(CombatArchetype.WARRIOR, ordered("WEAPON_DAMAGE", "ATTACK_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE", "MAX_HEALTH", "DEFENSE"));
        ARCHETYPE_PRIMARY.put(CombatArchetype.GUARDIAN, ordered("DEFENSE", "MAX_HEALTH", "BLOCK_RATING", "BLOCK_POWER", "DAMAGE_REDUCTION", "PVE_DAMAGE_REDUCTION", "PVP_DAMAGE_REDUCTION"));
        ARCHETYPE_PRIMARY.put(CombatArchetype.ARCHER, ordered("PROJECTILE_DAMAGE", "ATTACK_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE", "CRITICAL_STRIKE_CHANCE", "CRITICAL_STRIKE_POWER"));
        ARCHETYPE_PRIMARY.put(CombatArchetype.MAGE, ordered("MAGIC_DAMAGE", "SKILL_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE"));
        ARCHETYPE_PRIMARY.put(CombatArchetype.HEALER, ordered("HEALING_POWER", "MAX_HEALTH", "HEALTH_REGENERATION", "HEALING_RECEIVED"));
        // GENERIC holds the COMBAT_PRIMARY set object itself, so replacing that field requires
        // re-putting this entry.
        ARCHETYPE_PRIMARY.put(CombatArchetype.GENERIC, COMBAT_PRIMARY);
    }
    // Offense-only stats are useless on profession gear (a pickaxe is not a weapon) -> Tier 0.
    private static final Set<String> COMBAT_OFFENSE = ordered(
            "WEAPON_DAMAGE", "MAGIC_DAMAGE", "PROJECTILE_DAMAGE", "ATTACK_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE",
            "CRITICAL_STRIKE_CHANCE", "CRITICAL_STRIKE_POWER", "ATTACK_SPEED", "SKILL_DAMAGE");

    /** Set-agnostic stats that are useless on combat gear -> Tier 0. */
    private static final Set<String> USELESS_ON_COMBAT = ordered("REDUCED_HUNGER", "GATHERING_SPEED");

    /**
     * Combat set name -> archetype, empty unless set in stat-tiers.json. Keys are uppercase.
     */
    private static Map<String, CombatArchetype> COMBAT_SETS = new LinkedHashMap<>();

    /**
     * Per-item theme resolved from its identity:
     * a profession (gear) OR a combat archetype (weapon/armour/acc). Exactly one side is set.
     */
    @Environment(EnvType.CLIENT)
    public record Theme(@Nullable String profession, @Nullable CombatArchetype combat) {
        public boolean isProfession() { return profession != null; }

        /**
         * A missing combat side reads as GENERIC.
         */
        public CombatArchetype combatOr() { return combat == null ? CombatArchetype.GENERIC : combat; }
    }

    public static Theme classify(String itemId, Set<String> statKeys) { return classify(itemId, statKeys, null, false); }

    public static Theme classify(String itemId, Set<String> statKeys, String setName) { return classify(itemId, statKeys, setName, false); }

    /** Resolve the per-item {@link Theme} from its id, stats, combat set and whether it is combat-equippable (rings/necklaces). */
    public static Theme classify(String itemId, Set<String> statKeys, String setName, boolean isCombatEquippable) {
        // The id-derived profession applies even to combat-equippable items. Only the stat-based
        // guess is skipped for them, so a profession stat alone can't make a ring profession gear.
        String prof = professionFromId(itemId);
        if (prof == null && !isCombatEquippable) prof = dominantProfessionStat(statKeys);

        // Same stat, different colour per item: if the item's profession is carried here, this is ITS tool (mining speed on a pickaxe) -> profession theme.
        if (prof != null && carriesProfession(statKeys, prof)) {
            return new Theme(prof, null);
        }
        // No profession stats -> this is combat gear dressed as a profession item -> combat theme.
        return new Theme(null, detectCombat(statKeys, setName));
    }

    /** Tier of {@code statKey} under a resolved {@link Theme}. */
    public static int tier(Theme theme, String statKey) {
        // Tiers are 1 primary, 2 secondary, 0 dimmed and 3 neutral. A null key is neutral before
        // the theme is looked at.
        if (statKey == null) return 3;
        if (theme.isProfession()) {
            String p = theme.profession();
            if (statKey.equals("ADDITIONAL_EXPERIENCE_" + p) || statKey.equals("SKILL_" + p)
                    || PROFESSION_PRIMARY_EXTRA.contains(statKey)) return 1; // theme profession EXP+SKILL bonuses (+gather speed on tools)
            if (PROFESSION_SECONDARY.contains(statKey)) return 2; // defense/hp/resilience
            // offense stats and other professions' stats are useless on profession gear -> dim Tier 0
            if (isOtherProfessionStat(statKey, p) || COMBAT_OFFENSE.contains(statKey)) return 0;
            return 3; // other utility/movement -> neutral
        }
        // combatOr never returns null and every archetype has an entry, so the default only guards
        // a missing entry.
        Set<String> primary = ARCHETYPE_PRIMARY.getOrDefault(theme.combatOr(), COMBAT_PRIMARY);
        // Primary is checked before the dim and secondary checks, so a stat listed in both gets
        // Tier 1. CRITICAL_STRIKE_CHANCE is 1 on an ARCHER item and 2 otherwise.
        if (primary.contains(statKey)) return 1;
        // This runs before the secondary check, so a profession stat is dimmed even if
        // COMBAT_SECONDARY lists it.
        if (isProfessionStat(statKey) || USELESS_ON_COMBAT.contains(statKey)) return 0;
        if (COMBAT_SECONDARY.contains(statKey)) return 2;
        return 3; // anything else -> neutral
    }

    /**
     * Resolve the combat archetype from the set name (via {@code COMBAT_SETS}), then from the stat signature.
     */
    private static CombatArchetype detectCombat(Set<String> keys, String setName) {
        if (setName != null && !setName.isBlank()) {
            // Keys are uppercased in load, so the lookup ignores case. A mapped set name beats any
            // stat signature.
            CombatArchetype o = COMBAT_SETS.get(setName.toUpperCase(Locale.ROOT));
            if (o != null) return o;
        }
        // Check order is precedence. HEALING_POWER with MAGIC_DAMAGE gives HEALER, and
        // MAGIC_DAMAGE with BLOCK_RATING gives MAGE.
        if (keys.contains("HEALING_POWER")) return CombatArchetype.HEALER;
        if (keys.contains("MAGIC_DAMAGE")) return CombatArchetype.MAGE;
        if (keys.contains("PROJECTILE_DAMAGE")) return CombatArchetype.ARCHER;
        if (keys.contains("BLOCK_RATING") || keys.contains("BLOCK_POWER")) return CombatArchetype.GUARDIAN;
        if (keys.contains("WEAPON_DAMAGE") || keys.contains("ATTACK_DAMAGE")) return CombatArchetype.WARRIOR;
        return CombatArchetype.GENERIC;
    }

    private static boolean isProfessionStat(String statKey) {
        // Any experience stat counts, whether or not its profession is listed.
        if (statKey.startsWith("ADDITIONAL_EXPERIENCE_")) return true;
        // SKILL_ counts only for a listed profession, which keeps SKILL_DAMAGE out.
        if (statKey.startsWith("SKILL_")) return PROFESSIONS.contains(statKey.substring("SKILL_".length()));
        return false;
    }

    /** Whether {@code statKey} is a profession stat of a profession other than {@code p}. */
    private static boolean isOtherProfessionStat(String statKey, String p) {
        return isProfessionStat(statKey) && !statKey.equals("ADDITIONAL_EXPERIENCE_" + p) && !statKey.equals("SKILL_" + p);
    }

    /** The profession named as a whole word in the item id, or null. */
    @Nullable
    public static String professionFromId(String itemId) {
        if (itemId == null) return null;
        String up = itemId.toUpperCase(Locale.ROOT);
        for (String p : PROFESSIONS) {
            // The name must be bounded by underscores or the string ends. "mining_pickaxe" gives
            // MINING, while "determining" gives nothing. The first profession in set order that
            // matches wins.
            if (up.equals(p) || up.startsWith(p + "_") || up.contains("_" + p + "_") || up.endsWith("_" + p)) return p;
        }
        return null;
    }

    /** The first profession whose EXP or SKILL stat the item carries, else null. */
    @Nullable
    private static String dominantProfessionStat(Set<String> statKeys) {
        // The iteration order of PROFESSIONS decides the winner when several professions are
        // carried.
        for (String p : PROFESSIONS) {
            if (statKeys.contains("ADDITIONAL_EXPERIENCE_" + p) || statKeys.contains("SKILL_" + p)) return p;
        }
        return null;
    }

    /** Whether the item carries profession {@code p}'s EXP or SKILL stat, or gathering speed. */
    private static boolean carriesProfession(Set<String> statKeys, String p) {
        return statKeys.contains("ADDITIONAL_EXPERIENCE_" + p) || statKeys.contains("SKILL_" + p)
                || statKeys.contains("GATHERING_SPEED");
    }

    // ---- optional stat-tiers.json override ----

    @Environment(EnvType.CLIENT)
    private static final class Override {
        List<String> professions;
        List<String> professionPrimaryExtra;
        List<String> professionSecondary;
        List<String> combatPrimary;
        List<String> combatSecondary;
        Map<String, String> combatSets; // setName -> WARRIOR/GUARDIAN/ARCHER/MAGE/HEALER
    }

    public static void load() {
        Path path = FabricLoader.getInstance().getGameDir().resolve("bgplus/stat-tiers.json");
        // Without the file, the built-in defaults stay.
        if (!Files.exists(path)) return;
        try {
            Override o = new Gson().fromJson(Files.readString(path), Override.class);
            if (o == null) return;
            // Only fields present in the JSON replace defaults; absent or null fields keep them.
            if (o.professions != null) PROFESSIONS = ordered(o.professions);
            if (o.professionPrimaryExtra != null) PROFESSION_PRIMARY_EXTRA = ordered(o.professionPrimaryExtra);
            if (o.professionSecondary != null) PROFESSION_SECONDARY = ordered(o.professionSecondary);
            // ARCHETYPE_PRIMARY still holds the old set object for GENERIC, so it is re-put here.
            if (o.combatPrimary != null) { COMBAT_PRIMARY = ordered(o.combatPrimary); ARCHETYPE_PRIMARY.put(CombatArchetype.GENERIC, COMBAT_PRIMARY); }
            if (o.combatSecondary != null) COMBAT_SECONDARY = ordered(o.combatSecondary);
            if (o.combatSets != null) {
                var m = new LinkedHashMap<String, CombatArchetype>();
                for (var e : o.combatSets.entrySet()) {
                    // An unknown archetype name drops just that entry.
                    try { m.put(e.getKey().toUpperCase(Locale.ROOT), CombatArchetype.valueOf(e.getValue().toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) {}
                }
                COMBAT_SETS = m;
            }
            BlockgamePlus.LOGGER.info("[Blockgame+] Applied stat-tiers.json override ({} set mappings)", COMBAT_SETS.size());
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Bad stat-tiers.json: {}", e.getMessage());
        }
    }

    /**
     * LinkedHashSet keeps the given order, which the first-match lookups depend on, and collapses
     * duplicates.
     */
    private static Set<String> ordered(String... v) { return new LinkedHashSet<>(Arrays.asList(v)); }
    private static Set<String> ordered(List<String> v) { return new LinkedHashSet<>(v); }
}
