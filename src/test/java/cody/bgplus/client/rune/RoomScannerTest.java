package cody.bgplus.client.rune;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2595;
import net.minecraft.class_2627;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7924;

import org.junit.jupiter.api.Test;

/**
 * Builds small worlds block by block and checks RoomScanner.scan from an altar at the origin. It
 * checks whether the space around the altar is sealed, the room's volume and bounds, the
 * containers and bookshelves in the walls, and per-block counts. The room helper puts a one-block
 * stone shell around a chosen interior box. The walls, floor and ceiling are then exactly the
 * cells one step outside the box. Tests then replace shell cells with chests, a shulker box or
 * other blocks, or punch a hole.
 */
class RoomScannerTest {
    /**
     * A block type made for these tests; count(ALTAR) finds it at ALTAR_POS.
     */
    private static final class_2248 ALTAR = new class_2248("rune_altar", false);
    private static final class_2338 ALTAR_POS = new class_2338(0, 0, 0);

    private static class_638 newWorld() {
        class_5321<class_1937> dim = new class_5321<>(class_7924.field_41236.value(), class_2960.method_60654("minecraft:overworld"));
        return new class_638(dim);
    }

    /** Stone shell around the interior box [x0..x1]x[y0..y1]x[z0..z1]; the altar sits at the origin inside it. */
    private static class_638 room(int x0, int y0, int z0, int x1, int y1, int z1) {
        class_638 w = newWorld();
        // Each loop runs one past the box on both sides, so the shell covers faces, edges and
        // corners. Interior cells are never set.
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int y = y0 - 1; y <= y1 + 1; y++)
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    boolean inside = x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
                    if (!inside) w.method_8501(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 3);
                }
        // The altar is placed last, on an interior cell, so each interior box here includes the
        // origin.
        w.method_8501(ALTAR_POS, ALTAR.method_9564(), 3);
        return w;
    }

    private static void chest(class_638 w, class_2338 pos, class_2745 type, class_2350 facing) {
        // The chest half type and facing are set on the state, and a chest block entity is
        // attached. A chest without one is not counted as a container.
        w.method_8501(pos, class_2246.field_10034.method_9564().with(class_2281.field_10770, type).with(class_2281.FACING, facing), 3);
        w.setBlockEntity(pos, new class_2595());
    }

    @Test
    void sealedRoomTalliesContainersBookshelvesAndOutline() {
        // The interior is 3 x 3 x 3 = 27 cells. Less the altar, that gives the volume of 26.
        class_638 w = room(-1, 0, -1, 1, 2, 1);
        // double chest in the north wall (both halves face south, into the room)
        class_2338 left = new class_2338(0, 1, -2), right = new class_2338(-1, 1, -2);
        chest(w, left, class_2745.field_12574, class_2350.field_11035);
        chest(w, right, class_2745.field_12571, class_2350.field_11035);
        // single chest in the east wall
        class_2338 single = new class_2338(2, 0, 0);
        chest(w, single, class_2745.field_12569, class_2350.field_11039);
        // shulker box in the south wall: holds items but is excluded
        class_2338 shulker = new class_2338(0, 1, 2);
        w.method_8501(shulker, class_2246.field_10603.method_9564(), 3);
        w.setBlockEntity(shulker, new class_2627());
        // chest block without a block entity is not a container
        w.method_8501(new class_2338(1, 1, 2), class_2246.field_10034.method_9564(), 3);
        w.method_8501(new class_2338(-2, 1, 0), class_2246.field_10504.method_9564(), 3);
        w.method_8501(new class_2338(-2, 2, 0), class_2246.field_40276.method_9564(), 3);
        w.method_8501(new class_2338(0, 3, 0), class_2246.field_23874.method_9564(), 3);

        RoomScanner.Room r = RoomScanner.scan(w, ALTAR_POS);

        assertTrue(r.sealed());
        assertEquals(26, r.volume());
        assertFalse(r.interior().contains(ALTAR_POS));
        assertEquals(new class_2338(-1, 0, -1), r.min());
        assertEquals(new class_2338(1, 2, 1), r.max());
        class_2338 doubleKey = RoomScanner.canonicalContainer(w, left);
        assertEquals(doubleKey, RoomScanner.canonicalContainer(w, right), "both halves share one key");
        assertEquals(Set.of(doubleKey, single), new HashSet<>(r.containers()));
        assertEquals(2, r.bookshelves());
        assertTrue(r.hasOutline());
        // Four chest blocks: the two double-chest halves, the single chest and the bare chest.
        assertEquals(4, r.count(class_2246.field_10034), "every chest block counted by type, container or not");
        assertEquals(1, r.count(ALTAR));
        // 54 face-adjacent wall cells, less the floor under the altar (touches no interior cell), less the 8 special blocks
        assertEquals(45, r.count(class_2246.field_10340));
    }

    @Test
    void roomSizeCapIs9x9x7() {
        // 9 wide, 9 deep, 7 tall: the largest room still reported as sealed
        RoomScanner.Room max = RoomScanner.scan(room(-4, 0, -4, 4, 6, 4), ALTAR_POS);
        assertTrue(max.sealed());
        assertEquals(9 * 9 * 7 - 1, max.volume());

        // x from -4 to 5 is 10 wide, one past the cap.
        assertFalse(RoomScanner.scan(room(-4, 0, -4, 5, 6, 4), ALTAR_POS).sealed(), "10 wide");
        assertFalse(RoomScanner.scan(room(-4, 0, -4, 4, 7, 4), ALTAR_POS).sealed(), "8 tall");
    }

    @Test
    void leakyRoomIsNotSealedAndStopsGrowing() {
        class_638 w = room(-1, 0, -1, 1, 2, 1);
        // Replacing a wall cell with this block opens the east wall, so the space is not closed.
        w.method_8501(new class_2338(2, 1, 0), class_2246.field_10124.method_9564(), 3); // hole in the wall

        RoomScanner.Room r = RoomScanner.scan(w, ALTAR_POS);

        assertFalse(r.sealed());
        // The reported room stays within the caps even though the space outside is open.
        assertTrue(r.volume() <= RoomScanner.MAX_VOLUME + 1);
        assertTrue(r.max().method_10263() - r.min().method_10263() <= RoomScanner.MAX_SPAN_H);
    }

    @Test
    void altarWalledInOnAllSidesIsAnEmptySealedRoom() {
        // The interior is the single origin cell, and the altar fills it, so the volume is 0 and
        // both bounds are the altar.
        class_638 w = room(0, 0, 0, 0, 0, 0); // the only interior cell is the altar itself

        RoomScanner.Room r = RoomScanner.scan(w, ALTAR_POS);

        assertTrue(r.sealed());
        assertEquals(0, r.volume());
        assertEquals(ALTAR_POS, r.min());
        assertEquals(ALTAR_POS, r.max());
        assertTrue(r.containers().isEmpty());
    }
}
