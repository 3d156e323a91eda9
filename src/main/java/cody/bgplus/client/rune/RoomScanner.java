package cody.bgplus.client.rune;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2480;
import net.minecraft.class_2586;
import net.minecraft.class_2627;
import net.minecraft.class_2680;
import net.minecraft.class_2745;

/** Flood-fills the passable interior around a Rune Altar and tallies the blocks bounding it
 *  (containers, bookshelves, outline blocks and per-type counts).
 *
 *  Flooding stops once the interior exceeds the volume or span caps; the room is then reported as
 *  not sealed and the counts are lower bounds. */
@Environment(EnvType.CLIENT)
public final class RoomScanner {
    private RoomScanner() {}

    /** Max X/Z span the flood fill will tolerate. */
    public static final int MAX_SPAN_H = 9;
    /** Max floor→ceiling span (Y extent) the flood fill will tolerate. */
    public static final int MAX_SPAN_V = 7;
    /** Hard cap on interior blocks: an open/leaky region can't grow past this (nor past the span caps above). */
    public static final int MAX_VOLUME = 700;

    /** A room around an altar.
     *  @param interior        every passable cell flood-filled from the altar
     *  @param containers      blocks on the boundary that hold an inventory, by canonical position
     *  @param bookshelves     bookshelves on the boundary
     *  @param hasOutline      at least one outline block on the boundary
     *  @param boundaryCounts  per-block-type counts of every non-passable block adjacent to the interior
     *  @param min / max       bounding box of the interior (including the altar)
     *  @param sealed          flood filled the whole room within bounds (didn't hit the caps) */
    @Environment(EnvType.CLIENT)
    public record Room(class_2338 altar, Set<class_2338> interior, List<class_2338> containers,
                       int bookshelves, boolean hasOutline, Map<class_2248, Integer> boundaryCounts,
                       class_2338 min, class_2338 max, boolean sealed) {
        public int volume() { return interior.size(); }
        public int count(class_2248 b) { return boundaryCounts.getOrDefault(b, 0); }
    }

    /** The block types that make up the Rune-Altar room outline. */
    private static boolean isOutline(class_2680 s) {
        return s.method_27852(class_2246.field_23874) || s.method_27852(class_2246.field_10552);
    }

    private static boolean isBookshelf(class_2680 s) {
        return s.method_27852(class_2246.field_10504) || s.method_27852(class_2246.field_40276);
    }

    private static boolean isContainer(class_1922 level, class_2338 pos, class_2680 state) {
        // Any block entity that's an Inventory counts, except the excluded block and block-entity types.
        if (state.method_26204() instanceof class_2480) return false;
        class_2586 be = level.method_8321(pos);
        return be instanceof class_1263 && !(be instanceof class_2627);
    }

    /** The canonical position of the container at {@code pos} — for a double chest, the half with the
     *  smaller packed position; otherwise {@code pos} itself. Both halves of a double chest thus map to
     *  the same key. */
    public static class_2338 canonicalContainer(class_1922 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        // Only chest blocks that carry the type property with a value other than field_12569 are
        // treated as one half of a pair.
        if (s.method_26204() instanceof class_2281 && s.method_28498(class_2281.field_10770)
                && s.method_11654(class_2281.field_10770) != class_2745.field_12569) {
            class_2338 partner = pos.method_10093(class_2281.method_9758(s));
            // Both halves pick the partner with the smaller packed long, so they always resolve to
            // the same key.
            return pos.method_10063() <= partner.method_10063() ? pos.method_10062() : partner.method_10062();
        }
        return pos.method_10062();
    }

    // Cells the flood fill may step into.
    private static boolean passable(class_2680 s) { return s.method_26215() || s.method_45474(); }

    public static Room scan(class_1922 level, class_2338 altar) {
        Set<class_2338> interior = new HashSet<>();
        Set<class_2338> boundary = new HashSet<>();   // non-passable cells touching the room — tallied below
        Deque<class_2338> queue = new ArrayDeque<>();
        // The altar itself is never added to the interior. If all six neighbours are solid, the
        // room is empty and sealed, and its box is just the altar.
        for (class_2350 d : class_2350.values()) {
            class_2338 n = altar.method_10093(d);
            if (passable(level.method_8320(n))) { interior.add(n); queue.add(n); }
        }

        // The box starts at the altar, so min/max always include it even when the interior lies to
        // one side.
        int minX = altar.method_10263(), minY = altar.method_10264(), minZ = altar.method_10260(), maxX = minX, maxY = minY, maxZ = minZ;
        boolean sealed = true;
        while (!queue.isEmpty()) {
            class_2338 p = queue.poll();
            minX = Math.min(minX, p.method_10263()); maxX = Math.max(maxX, p.method_10263());
            minY = Math.min(minY, p.method_10264()); maxY = Math.max(maxY, p.method_10264());
            minZ = Math.min(minZ, p.method_10260()); maxZ = Math.max(maxZ, p.method_10260());
            // any growth past a cap means the room isn't sealed → stop (we have a lower bound)
            if (interior.size() > MAX_VOLUME || maxX - minX >= MAX_SPAN_H || maxZ - minZ >= MAX_SPAN_H || maxY - minY >= MAX_SPAN_V) { sealed = false; break; }
            for (class_2350 d : class_2350.values()) {
                class_2338 n = p.method_10093(d);
                // Checking the interior first avoids re-reading state for cells already taken. A
                // boundary cell reached from several sides is kept once by the set.
                if (interior.contains(n)) continue;
                class_2680 ns = level.method_8320(n);
                if (passable(ns)) { interior.add(n); queue.add(n); }
                else boundary.add(n.method_10062());   // non-passable cell beside the room — keep it (tallied below)
            }
        }

        // tally the boundary — per-type counts plus containers, bookshelves and outline blocks
        Set<class_2338> containerSet = new LinkedHashSet<>();
        Map<class_2248, Integer> boundaryCounts = new HashMap<>();
        int bookshelves = 0; boolean hasOutline = false;
        // After an early break the boundary is only partly collected, so all tallies are lower
        // bounds.
        for (class_2338 b : boundary) {
            class_2680 bs = level.method_8320(b);
            boundaryCounts.merge(bs.method_26204(), 1, Integer::sum);
            // The else-if chain means a container is never also counted as a bookshelf or an
            // outline block. It is still counted in boundaryCounts by its block type.
            if (isContainer(level, b, bs)) containerSet.add(canonicalContainer(level, b));  // double-chest halves merged
            else if (isBookshelf(bs)) bookshelves++;
            else if (isOutline(bs)) hasOutline = true;
        }
        List<class_2338> containers = new ArrayList<>(containerSet);
        return new Room(altar, interior, containers, bookshelves, hasOutline, boundaryCounts,
                new class_2338(minX, minY, minZ), new class_2338(maxX, maxY, maxZ), sealed);
    }
}
