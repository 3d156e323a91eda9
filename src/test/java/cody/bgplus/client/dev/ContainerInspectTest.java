/*
 * Checks that a container window's contents can be printed after it has closed.
 * ContainerSnapshot.note records the open window, and DevInspect.container later prints that
 * record to standard output, which the test captures. A stick in the player's own inventory must
 * not appear, so only the container's slots are listed.
 */
package cody.bgplus.client.dev;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** {@code /bgdev inspect container}: the last window, noted while open, printed after it closed. */
class ContainerInspectTest {
    /**
     * Client singleton shared by all tests; tearDown clears its screen and player.
     */
    private static final class_310 mc = class_310.method_1551();

    @BeforeAll
    static void env() { TestEnv.init(); }

    @AfterEach
    void tearDown() { mc.method_1507(null); mc.field_1724 = null; }

    @Test
    void theLastContainerIsPrintedWithItsItemsButNotThePlayersOwn() {
        mc.field_1724 = new class_746();
        // The stick in the player's first main slot is the marker for the player's inventory
        // leaking into the printout.
        mc.field_1724.method_31548().field_7547.set(0, new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:stick")).get()));
        // The menu is built with the player's inventory, which is how the stick could end up in
        // the output.
        net.minecraft.class_1707 menu = net.minecraft.class_1707.method_19251(3, mc.field_1724.method_31548());
        mc.method_1507(new net.minecraft.class_465<>(menu, mc.field_1724.method_31548(), class_2561.method_43470("Booty Chest")));
        // Puts three diamonds into menu slot index 4, which the printout must show as "[4] ...
        // x3".
        menu.field_7761.get(4).method_7673(new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:diamond")).get(), 3));
        // The window is noted while its screen is open and then closed, so the later print can
        // only come from the snapshot.
        ContainerSnapshot.note(mc);
        mc.method_1507(null);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, even if the assertion
        // throws.
        System.setOut(new PrintStream(buf));
        try { assertEquals(1, DevInspect.container()); } finally { System.setOut(out); }
        String printed = buf.toString();
        assertTrue(printed.contains("Container \"Booty Chest\""), printed);
        assertTrue(printed.contains("[4] §eminecraft:diamond x3"), printed);
        assertFalse(printed.contains("stick"), "the player's inventory is left out");
    }
}
