/*
 * Checks how StatTiers classifies an item into a Theme from its id, its stat set and an optional
 * set name. A Theme is a profession and a combat archetype. It also checks how tier ranks a stat
 * under that theme, where 1 is best and 0 means the stat does not belong. The
 * bgplus/stat-tiers.json override is covered as well. withOverride writes a file, loads it and
 * runs the checks, then rewrites defaults and loads them again, because the loaded tables are
 * static and would otherwise leak into every later test.
 */
package cody.bgplus.client.tooltips;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.tooltips.StatTiers.CombatArchetype;
import cody.bgplus.client.tooltips.StatTiers.Theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatTiersTest {
    private static Path file;

    @BeforeAll
    static void env() {
        file = TestEnv.init().resolve("bgplus/stat-tiers.json");
    }

    /** Writes stat-tiers.json, loads it, runs {@code check}, then restores the built-in tables. */
    private static void withOverride(String json, Runnable check) throws Exception {
        // createDirectories lets the first write succeed when bgplus does not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        try {
            StatTiers.load();
            check.run();
        } finally {
            // combatSets defaults to empty; combatPrimary back to the built-in list.
            Files.writeString(file, """
                    {"combatSets": {}, "combatPrimary": ["WEAPON_DAMAGE", "MAGIC_DAMAGE", "PROJECTILE_DAMAGE",
                     "ATTACK_DAMAGE", "PVE_DAMAGE", "PVP_DAMAGE", "HEALING_POWER", "DEFENSE", "MAX_HEALTH",
                     "BLOCK_RATING", "BLOCK_POWER", "DAMAGE_REDUCTION", "PVE_DAMAGE_REDUCTION", "PVP_DAMAGE_REDUCTION"]}""");
            // Loading the rewritten defaults puts the built-in tables back before the file is
            // removed.
            StatTiers.load();
            Files.delete(file);
        }
    }

    @Test
    void professionToolRanksItsOwnProfessionStatsFirst() {
        // The id names mining and the stats include a mining stat, so the theme is MINING with no
        // archetype.
        Theme t = StatTiers.classify("mining_pickaxe", Set.of("ADDITIONAL_EXPERIENCE_MINING", "DEFENSE", "WEAPON_DAMAGE"));
        assertEquals(new Theme("MINING", null), t);
        // Under MINING, the profession's experience, skill and gathering speed rank 1, DEFENSE
        // ranks 2, and unrelated stats such as MOVEMENT_SPEED rank 3, as does a null stat.
        assertEquals(1, StatTiers.tier(t, "ADDITIONAL_EXPERIENCE_MINING"));
        assertEquals(1, StatTiers.tier(t, "SKILL_MINING"));
        assertEquals(1, StatTiers.tier(t, "GATHERING_SPEED"));
        assertEquals(2, StatTiers.tier(t, "DEFENSE"));
        assertEquals(0, StatTiers.tier(t, "WEAPON_DAMAGE"));                 // offense on a tool
        assertEquals(0, StatTiers.tier(t, "ADDITIONAL_EXPERIENCE_LOGGING")); // another profession
        assertEquals(3, StatTiers.tier(t, "MOVEMENT_SPEED"));
        assertEquals(3, StatTiers.tier(t, null));
    }

    @Test
    void combatGearRanksStatsByArchetype() {
        // PROJECTILE_DAMAGE makes the bow ARCHER, and WEAPON_DAMAGE makes the sword WARRIOR.
        Theme bow = StatTiers.classify("hunters_bow", Set.of("PROJECTILE_DAMAGE", "CRITICAL_STRIKE_CHANCE"));
        Theme sword = StatTiers.classify("ruby_sword", Set.of("WEAPON_DAMAGE", "CRITICAL_STRIKE_CHANCE"));
        assertEquals(CombatArchetype.ARCHER, bow.combat());
        assertEquals(CombatArchetype.WARRIOR, sword.combat());
        // Critical chance ranks 1 for the archer but 2 for the warrior, so tiers follow the
        // archetype.
        assertEquals(1, StatTiers.tier(bow, "CRITICAL_STRIKE_CHANCE"));
        assertEquals(2, StatTiers.tier(sword, "CRITICAL_STRIKE_CHANCE"));
        assertEquals(1, StatTiers.tier(sword, "WEAPON_DAMAGE"));
        assertEquals(0, StatTiers.tier(sword, "GATHERING_SPEED"));
        assertEquals(0, StatTiers.tier(sword, "SKILL_MINING"));
        assertEquals(2, StatTiers.tier(sword, "SKILL_DAMAGE"));   // SKILL_ of no profession is not a profession stat
        assertEquals(3, StatTiers.tier(sword, "LUCK"));
    }

    @Test
    void archetypeDetectionFollowsPrecedence() {
        // Each line pairs two signature stats and expects the archetype of the first one to win.
        assertEquals(CombatArchetype.HEALER, StatTiers.classify("staff", Set.of("HEALING_POWER", "MAGIC_DAMAGE")).combat());
        assertEquals(CombatArchetype.MAGE, StatTiers.classify("staff", Set.of("MAGIC_DAMAGE", "BLOCK_RATING")).combat());
        assertEquals(CombatArchetype.ARCHER, StatTiers.classify("bow", Set.of("PROJECTILE_DAMAGE", "WEAPON_DAMAGE")).combat());
        assertEquals(CombatArchetype.GUARDIAN, StatTiers.classify("shield", Set.of("BLOCK_POWER", "ATTACK_DAMAGE")).combat());
        // MOVEMENT_SPEED alone matches no archetype, so the ring is GENERIC.
        Theme ring = StatTiers.classify("ring", Set.of("MOVEMENT_SPEED"));
        assertEquals(CombatArchetype.GENERIC, ring.combat());
        assertEquals(1, StatTiers.tier(ring, "BLOCK_RATING"));    // GENERIC uses the combined combat-primary set
    }

    @Test
    void professionThemeNeedsProfessionStatsAndWholeWordIds() {
        // A profession-named item without its profession's stats is dressed-up combat gear.
        assertEquals(new Theme(null, CombatArchetype.WARRIOR), StatTiers.classify("mining_pickaxe", Set.of("WEAPON_DAMAGE")));
        // Profession from stats when the id names none...
        assertEquals("LOGGING", StatTiers.classify("old_axe", Set.of("SKILL_LOGGING")).profession());
        // ...but not for combat-equippable items, unless the id names it.
        assertFalse(StatTiers.classify("lucky_ring", Set.of("SKILL_FISHING"), null, true).isProfession());
        // The four-argument classify takes a set name, here null, and the combat-equippable flag,
        // here true.
        assertEquals("FISHING", StatTiers.classify("fishing_ring", Set.of("SKILL_FISHING"), null, true).profession());
        // Only whole words of the id count.
        assertNull(StatTiers.professionFromId("determining_blade"));
        assertEquals("MINING", StatTiers.professionFromId("MINING"));
        // chef_cooking splits on the underscore, and cooking is a whole word.
        assertEquals("COOKING", StatTiers.professionFromId("chef_cooking"));
    }

    @Test
    void overrideFileMapsSetsAndReplacesOnlyGivenTables() throws Exception {
        // The file maps Ironclad to guardian and Shadow to NINJA, and replaces combatPrimary with
        // just LUCK.
        withOverride("""
                {"combatSets": {"Ironclad": "guardian", "Shadow": "NINJA"},
                 "combatPrimary": ["LUCK"]}""", () -> {
            // Set names match case-insensitively and beat the stat signature.
            assertEquals(CombatArchetype.GUARDIAN, StatTiers.classify("x", Set.of("WEAPON_DAMAGE"), "IRONCLAD").combat());
            // An unknown archetype drops just that entry.
            assertEquals(CombatArchetype.WARRIOR, StatTiers.classify("x", Set.of("WEAPON_DAMAGE"), "shadow").combat());
            // combatPrimary drives the GENERIC theme's Tier 1.
            Theme generic = new Theme(null, CombatArchetype.GENERIC);
            assertEquals(1, StatTiers.tier(generic, "LUCK"));
            // With the list replaced, BLOCK_RATING loses Tier 1 and falls to 3.
            assertEquals(3, StatTiers.tier(generic, "BLOCK_RATING"));
            // Tables absent from the file keep their defaults.
            assertEquals(2, StatTiers.tier(generic, "ATTACK_SPEED"));
            assertEquals("MINING", StatTiers.professionFromId("mining_pickaxe"));
        });
    }

    @Test
    void corruptOrEmptyOverrideFileKeepsDefaults() throws Exception {
        // Malformed JSON, an empty file and a file whose professions key holds a string must each
        // leave all three defaults in place. Those defaults are BLOCK_RATING at tier 1,
        // mining_pickaxe as MINING, and no Ironclad set mapping.
        for (String bad : new String[]{"{not json", "", "{\"professions\": \"MINING\"}"}) {
            withOverride(bad, () -> {
                Theme generic = new Theme(null, CombatArchetype.GENERIC);
                // The message is the bad input itself, so a failure names which file content
                // broke.
                assertEquals(1, StatTiers.tier(generic, "BLOCK_RATING"), bad);
                assertEquals("MINING", StatTiers.professionFromId("mining_pickaxe"), bad);
                assertEquals(CombatArchetype.WARRIOR, StatTiers.classify("x", Set.of("WEAPON_DAMAGE"), "Ironclad").combat(), bad);
            });
        }
    }
}
