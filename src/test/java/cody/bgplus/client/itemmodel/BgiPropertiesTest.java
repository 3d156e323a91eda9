/*
 * Calls each BgiProperties reader directly on stacks built with chosen "bgi" attributes. It covers
 * stored values, absent values, wrongly typed values, and custom data with no usable "bgi"
 * compound. The expected results are: selects return the stored value or null, ranges return a
 * float that is 0 when the value is absent, and conditions return false unless the attribute is
 * there. Every context argument is null or 0 because the readers look only at the stack.
 */
package cody.bgplus.client.itemmodel;

import static org.junit.jupiter.api.Assertions.*;

import dev.bnjc.bglib.BGIField;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class BgiPropertiesTest {

    /**
     * A diamond sword with no custom data at all, also used on its own as the stack that has no
     * BGI data.
     */
    private static class_1799 stack() {
        return new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:diamond_sword")).get(), 1);
    }

    /** A stack whose custom data carries the given BGI attributes (name, value, name, value, ...). */
    private static class_1799 bgi(Object... kv) {
        class_2487 attrs = new class_2487();
        for (int i = 0; i < kv.length; i += 2) attrs.put((String) kv[i], kv[i + 1]);
        class_1799 s = stack();
        s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", attrs)));
        return s;
    }

    /**
     * Wraps a StringSelect on field f and returns what it selects for s.
     */
    private static String str(BGIField f, class_1799 s) {
        return new BgiProperties.StringSelect(f).method_65676(s, null, null, 0, null);
    }

    /**
     * Wraps a StringArraySelect on field f and returns what it selects for s.
     */
    private static String arr(BGIField f, class_1799 s) {
        return new BgiProperties.StringArraySelect(f).method_65676(s, null, null, 0, null);
    }

    @Test
    void stringSelectReadsValueAndStripsTierColorTag() {
        assertEquals("SILVER", str(BGIField.TIER, bgi("TIER", "<tier-color>SILVER")));
        assertEquals("GOLD", str(BGIField.TIER, bgi("TIER", "GOLD")));
        // Only a leading tag is stripped.
        assertEquals("X<tier-color>", str(BGIField.TIER, bgi("TIER", "X<tier-color>")));
        // Missing attribute, or one that is not a string, selects nothing.
        assertNull(str(BGIField.TIER, bgi("RARITY", "RARE")));
        // A number stored under a string field is not turned into text, so it selects null.
        assertNull(str(BGIField.TIER, bgi("TIER", 3)));
    }

    @Test
    void stringArraySelectReadsOnlyASingleElementMinusTwoChars() {
        // A single-element array loses its first two characters: "&aSharp" gives "Sharp" and "&a"
        // gives "". The next lines show that a one-character element, an empty list, a two-element
        // list, or the wrong field all give null.
        assertEquals("Sharp", arr(BGIField.NAME_PRE, bgi("NAME_PRE", List.of("&aSharp"))));
        assertEquals("", arr(BGIField.NAME_PRE, bgi("NAME_PRE", List.of("&a"))));
        assertNull(arr(BGIField.NAME_PRE, bgi("NAME_PRE", List.of("a"))));
        assertNull(arr(BGIField.NAME_PRE, bgi("NAME_PRE", List.of())));
        assertNull(arr(BGIField.NAME_PRE, bgi("NAME_PRE", List.of("&aSharp", "&bKeen"))));
        assertNull(arr(BGIField.NAME_PRE, bgi("NAME_SUF", List.of("&aSharp"))));
    }

    @Test
    void rangesReadNumbersAndZeroWhenAbsent() {
        // The same field is read by both range types, so the only difference is how each one
        // converts the stored number.
        var intRange = new BgiProperties.IntegerRange(BGIField.CORRUPTION);
        var doubleRange = new BgiProperties.DoubleRange(BGIField.CORRUPTION);
        assertEquals(7f, intRange.method_65644(bgi("CORRUPTION", 7), null, null, 0));
        assertEquals(2.5f, doubleRange.method_65644(bgi("CORRUPTION", 2.5), null, null, 0));
        // A double range also reads a stored integer.
        assertEquals(7f, doubleRange.method_65644(bgi("CORRUPTION", 7), null, null, 0));
        // An absent attribute reads as 0f, so a range cannot tell "absent" from a stored 0. The
        // select test below shows that selects can.
        assertEquals(0f, intRange.method_65644(bgi("TIER", "GOLD"), null, null, 0));
        assertEquals(0f, doubleRange.method_65644(bgi("TIER", "GOLD"), null, null, 0));
    }

    @Test
    void numericAndBooleanSelectsTellAbsentFromStoredValue() {
        // Attribute values are chosen to suit each reader, not the field's name: TIER holds a
        // boolean so BooleanSelect has something to read. The stored 0 and false must come back as
        // values, not as null.
        class_1799 stored = bgi("CORRUPTION", 0, "REVISION_ID", 1.5, "TIER", false);
        class_1799 absent = bgi("RARITY", "RARE");
        var ints = new BgiProperties.IntegerSelect(BGIField.CORRUPTION);
        var doubles = new BgiProperties.DoubleSelect(BGIField.REVISION_ID);
        var bools = new BgiProperties.BooleanSelect(BGIField.TIER);
        assertEquals(0, ints.method_65676(stored, null, null, 0, null));
        assertEquals(1.5, doubles.method_65676(stored, null, null, 0, null));
        assertEquals(false, bools.method_65676(stored, null, null, 0, null));
        assertNull(ints.method_65676(absent, null, null, 0, null));
        assertNull(doubles.method_65676(absent, null, null, 0, null));
        assertNull(bools.method_65676(absent, null, null, 0, null));
    }

    @Test
    void booleanConditionIsTrueOnlyForStoredTrue() {
        var cond = new BgiProperties.BooleanCondition(BGIField.TIER);
        assertTrue(cond.method_65638(bgi("TIER", true), null, null, 0, null));
        assertFalse(cond.method_65638(bgi("TIER", false), null, null, 0, null));
        assertFalse(cond.method_65638(bgi("RARITY", true), null, null, 0, null));
        // Only a stored boolean true counts, so the text "true" is false.
        assertFalse(cond.method_65638(bgi("TIER", "true"), null, null, 0, null));
    }

    @Test
    void hasAttributeIsTrueForAnyStoredValue() {
        var has = new BgiProperties.HasAttribute(BGIField.CORRUPTION);
        assertTrue(has.method_65638(bgi("CORRUPTION", 0), null, null, 0, null));
        // Presence is all that matters: a stored 0 or false still counts as having the attribute.
        assertTrue(has.method_65638(bgi("CORRUPTION", false), null, null, 0, null));
        assertFalse(has.method_65638(bgi("TIER", "GOLD"), null, null, 0, null));
    }

    @Test
    void stackWithoutBgiDataReadsNeutralEverywhere() {
        class_1799 notBgi = stack();
        class_1799 otherCustomData = stack();
        otherCustomData.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("foo", "bar")));
        class_1799 brokenBgi = stack();   // "bgi" that is not a compound does not parse
        brokenBgi.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", "TIER")));

        // Each of the three stacks makes every reader give its neutral result: null for selects,
        // 0f for ranges, false for conditions.
        for (class_1799 s : List.of(notBgi, otherCustomData, brokenBgi)) {
            assertNull(str(BGIField.TIER, s));
            assertNull(arr(BGIField.NAME_PRE, s));
            assertNull(new BgiProperties.IntegerSelect(BGIField.CORRUPTION).method_65676(s, null, null, 0, null));
            assertNull(new BgiProperties.DoubleSelect(BGIField.CORRUPTION).method_65676(s, null, null, 0, null));
            assertNull(new BgiProperties.BooleanSelect(BGIField.TIER).method_65676(s, null, null, 0, null));
            assertEquals(0f, new BgiProperties.IntegerRange(BGIField.CORRUPTION).method_65644(s, null, null, 0));
            assertEquals(0f, new BgiProperties.DoubleRange(BGIField.CORRUPTION).method_65644(s, null, null, 0));
            assertFalse(new BgiProperties.BooleanCondition(BGIField.TIER).method_65638(s, null, null, 0, null));
            assertFalse(new BgiProperties.HasAttribute(BGIField.TIER).method_65638(s, null, null, 0, null));
        }
    }
}
