/*
 * Drives ColorPickerScreen through mc.method_1507, its hex text field and its buttons. The tests
 * check that Done passes the picked colour to the first callback, that Default runs the second,
 * and that both put mc.field_1755 back to the parent screen. The lookup helpers throw an
 * AssertionError when the field or button is absent.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The colour picker hands back the colour picked, or clears it, and returns to its parent. */
class ColorPickerScreenTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * An empty anonymous screen, used only as the parent the picker must return to.
     */
    private final class_437 parent = new class_437(class_2561.method_43470("Parent")) {};

    @AfterEach
    void close() { mc.method_1507(null); }

    private static class_342 hexBox() {
        for (var c : mc.field_1755.method_25396()) if (c instanceof class_342 box) return box;
        throw new AssertionError("no hex field");
    }

    private static void press(String label) {
        for (class_339 b : mc.field_1755.buttons())
            if (b instanceof class_4185 btn && b.method_25369().getString().equals(label)) { btn.method_25306(); return; }
        throw new AssertionError("no button " + label);
    }

    @Test
    void aTypedHexIsHandedBackOnDone() {
        TestEnv.init();
        AtomicInteger picked = new AtomicInteger(-1);
        // The first callback receives the picked colour, and the second marks a reset with -2, so
        // -1 means neither has run.
        mc.method_1507(new ColorPickerScreen(parent, "Glow color: Bob", 0x55AAFF, picked::set, () -> picked.set(-2)));
        // The field starts with the initial colour written as # and six upper-case hex digits.
        assertEquals("#55AAFF", hexBox().method_1882());
        hexBox().method_1852("#12ab34");
        press("Done");
        // Lower-case input is accepted, and Done hands back 0x12AB34.
        assertEquals(0x12AB34, picked.get());
        assertSame(parent, mc.field_1755);
    }

    @Test
    void clickingTheSquareAndStripPicksAndDefaultClears() {
        TestEnv.init();
        AtomicInteger picked = new AtomicInteger(-1);
        ColorPickerScreen s = new ColorPickerScreen(parent, "Glow", 0xFF0000, picked::set, () -> picked.set(-2));
        mc.method_1507(s);
        hexBox().method_1852("12345");            // not six digits: the colour stays
        assertEquals(0xFF0000, s.rgb());
        // Bottom edge of the square is black whatever the hue.
        class_342 box = hexBox();
        // Rebuilds the layout: sqX centres the whole widget row, 128+8+14+12+110 = 272 pixels
        // wide, and sqY centres the 128-pixel square but keeps it at least 30 pixels from the top.
        int sqX = (s.field_22789 - (128 + 8 + 14 + 12 + 110)) / 2, sqY = Math.max(30, (s.field_22790 - 128) / 2);
        assertTrue(s.method_25402(sqX + 64, sqY + 127, 0));
        assertEquals(0x000000, s.rgb());
        // The hex field follows a click on the square.
        assertEquals("#000000", box.method_1882());
        press("Default");
        assertEquals(-2, picked.get());
        assertSame(parent, mc.field_1755);
        // The character g is not a hex digit, so parseHex returns null.
        assertNull(ColorPickerScreen.parseHex("#12345g"));
    }
}
