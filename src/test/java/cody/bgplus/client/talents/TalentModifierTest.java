/*
 * Checks TalentModifier.fromLore on talent lore lines made of a sign, an amount, an optional
 * percent, a stat name and then a total in brackets. It also checks fmt's number formatting. A
 * parsed line becomes a record of name, amount, percent flag and Category, and records are
 * compared by equals.
 */
package cody.bgplus.client.talents;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.client.talents.TalentModifier.Category;

import org.junit.jupiter.api.Test;

class TalentModifierTest {

    @Test
    void parsesPercentModifierFromLore() {
        // The bracketed 2055% total must be present but is not kept. The record holds only the 5
        // and the percent flag.
        assertEquals(new TalentModifier("Defense", 5, true, Category.DEFENSE),
                TalentModifier.fromLore("+5% Defense (2055%)"));
    }

    @Test
    void parsesFlatNegativeAndMultiWordModifiers() {
        assertEquals(new TalentModifier("Max Health", 100, false, Category.DEFENSE),
                TalentModifier.fromLore("+100 Max Health (300)"));
        assertEquals(new TalentModifier("Movement Speed", -2.5, true, Category.OFFENSE),
                TalentModifier.fromLore("-2.5% Movement Speed (+10%)"));
        // Leading spaces are skipped, and Mining Skill falls under PROFESSION.
        assertEquals(new TalentModifier("Mining Skill", 3, false, Category.PROFESSION),
                TalentModifier.fromLore("  +3 Mining Skill (12)"));
        // unknown or differently-cased names still parse, grouped under Other
        assertEquals(Category.OTHER, TalentModifier.fromLore("+1 Luck (1)").category());
        // Category lookup is case-sensitive, so lowercase defense lands in OTHER instead of
        // DEFENSE.
        assertEquals(Category.OTHER, TalentModifier.fromLore("+1% defense (1%)").category());
    }

    @Test
    void nonModifierLinesGiveNull() {
        assertNull(TalentModifier.fromLore(null));
        assertNull(TalentModifier.fromLore(""));
        assertNull(TalentModifier.fromLore("Talent Points: 5"));
        assertNull(TalentModifier.fromLore("+5% Defense"));          // no total in brackets
        assertNull(TalentModifier.fromLore("Defense (2055%)"));      // no signed bump
    }

    @Test
    void fmtTrimsZerosAndAddsSignAndPercent() {
        assertEquals("+5%", TalentModifier.fmt(5, true));
        assertEquals("-2.5", TalentModifier.fmt(-2.5, false));
        // Zero gets no sign.
        assertEquals("0", TalentModifier.fmt(0, false));
        assertEquals("+10", TalentModifier.fmt(10, false));
        // 1.234 is cut to two decimals, giving +1.23%.
        assertEquals("+1.23%", TalentModifier.fmt(1.234, true));
    }
}
