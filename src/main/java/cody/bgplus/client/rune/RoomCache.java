package cody.bgplus.client.rune;

import cody.bgplus.client.armory.ArmoryFeature;
import cody.bgplus.client.features.AltarFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

/** Remembers what's inside each opened room container, keyed by position, so a rune's room can be
 *  located later without the container being open.
 *
 *  Only locations we actually opened are cached — filled from the open screen's own container slots
 *  (everything before the 36 player-inventory slots). The cache is cleared on a dimension change. */
@Environment(EnvType.CLIENT)
public final class RoomCache {
    private RoomCache() {}

    private static class_5321<class_1937> dim = null;
    private static final Map<class_2338, List<class_1799>> byPos = new HashMap<>();

    /** Last opened altar/storage position; screens are only recorded for it within a short window. */
    private static class_2338 lastUsedPos = null;
    private static long lastUsedAt = 0L;

    /**
     * The position is stored through method_10062 and paired with the current time, which starts
     * the window that note() checks.
     */
    public static void noteUse(class_2338 pos) { lastUsedPos = pos == null ? null : pos.method_10062(); lastUsedAt = System.currentTimeMillis(); }

    /** Record the container slots of the open non-player screen under the room just opened. */
    public static void note(class_310 mc) {
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;
        if (AltarFeature.busy()) return;   // gating/assimilation touch no cache
        if (ArmoryFeature.busy()) return;  // never record scan garbage into the room cache
        class_1703 menu = mc.field_1724.field_7512;
        if (menu == null || menu == mc.field_1724.field_7498) return;
        // A screen is attributed to a room only if it opens within 8 seconds of the last noteUse;
        // later or unrelated screens record nothing.
        if (lastUsedPos == null || System.currentTimeMillis() - lastUsedAt > 8_000) return;  // no room just opened
        class_5321<class_1937> cur = mc.field_1687.method_27983();
        // Entries from another dimension are dropped, because the same coordinates there would
        // name a different container.
        if (cur != dim) { byPos.clear(); dim = cur; }
        // Keyed by the opened room's canonical container pos and overwritten with the complete inventory each time.
        int nCont = Math.max(0, menu.field_7761.size() - 36);   // container slots only (skip player inventory 36)
        List<class_1799> copy = new ArrayList<>(nCont);
        for (int i = 0; i < nCont; i++) copy.add(menu.field_7761.get(i).method_7677().method_7972());
        // The canonical key makes both halves of a double chest share one entry. Each call
        // replaces the whole list rather than merging into it.
        byPos.put(RoomScanner.canonicalContainer(mc.field_1687, lastUsedPos), copy);
    }

    /** Seed a room's cached items with copies of {@code items}, keyed by {@code pos}. */
    public static void put(class_2338 pos, List<class_1799> items) {
        if (pos == null || items == null) return;
        // Stored under the current dimension, as note() does, so the next note() doesn't read a dimension change and wipe it.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null && mc.field_1687.method_27983() != dim) { byPos.clear(); dim = mc.field_1687.method_27983(); }
        List<class_1799> copy = new ArrayList<>(items.size());
        for (class_1799 s : items) copy.add(s.method_7972());
        byPos.put(pos.method_10062(), copy);
    }

    public static class_2338 lastUsedPos() { return lastUsedPos; }

    /** Remove every occurrence of the Rune {@code runeKey} from one room's cached items — top-level stacks
     *  and any bundle contents. */
    public static void dropRune(class_2338 pos, String runeKey) {
        // The key goes through method_10062, as in put(), so lookups match the stored key.
        List<class_1799> items = pos == null ? null : byPos.get(pos.method_10062());
        if (items == null) return;
        items.removeIf(s -> { Optional<RuneEntry> e = RuneParser.parse(s);
            return e.isPresent() && e.get().key().equals(runeKey); });
        for (class_1799 s : items) {
            class_9276 bc = s.method_57824(class_9334.field_49650);
            if (bc == null) continue;
            // Bundle contents are rebuilt as a new list and set back on the stack. This only
            // happens when something was actually removed.
            List<class_1799> inner = new ArrayList<>(bc.method_59707().toList());
            if (inner.removeIf(in -> { Optional<RuneEntry> e = RuneParser.parse(in);
                return e.isPresent() && e.get().key().equals(runeKey); }))
                s.method_57379(class_9334.field_49650, new class_9276(inner));
        }
    }

    /** Remove the first recorded stack in one room matching {@code match} (top-level first, then bundle
     *  contents) — keeps the local cache in step with actions taken in the world. */
    public static void removeFirst(class_2338 pos, Predicate<class_1799> match) {
        List<class_1799> items = pos == null ? null : byPos.get(pos.method_10062());
        if (items == null) return;
        // Only the first top-level match is removed. Bundles are searched only when no top-level
        // stack matches.
        for (int i = 0; i < items.size(); i++) if (match.test(items.get(i))) { items.remove(i); return; }
        for (class_1799 s : items) {
            class_9276 bc = s.method_57824(class_9334.field_49650);
            if (bc == null) continue;
            List<class_1799> inner = new ArrayList<>(bc.method_59707().toList());
            // At most one stack is removed inside bundles, and the bundle holding it is rewritten
            // before returning.
            for (int k = 0; k < inner.size(); k++) if (match.test(inner.get(k))) { inner.remove(k);
                s.method_57379(class_9334.field_49650, new class_9276(inner));
                return; }
        }
    }

    /**
     * Returns null for a position that was never cached or was cleared by a dimension change.
     */
    public static List<class_1799> get(class_2338 pos) { return byPos.get(pos); }
    public static int size() { return byPos.size(); }
}
