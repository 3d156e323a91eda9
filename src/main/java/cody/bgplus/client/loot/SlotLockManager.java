package cody.bgplus.client.loot;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Slot lock data store: a set of player inventory slot indices, each locked to
 * a specific item or reserved as empty. Persisted to
 * {@code bgplus/locked-slots.json} in the game directory, one row per locked slot.
 *
 * <ul>
 *   <li>{@link #isLocked(int)} - is this main-inventory slot locked</li>
 *   <li>{@link #entry(int)} - the locked item description for a slot</li>
 *   <li>{@link #isForeign(int, class_1799)} - the stack in a locked slot no longer
 *       matches the locked item id</li>
 *   <li>{@link #toggle(int, class_1799)} - add/remove a slot lock for the item</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class SlotLockManager {

    private SlotLockManager() {}

    /** One locked slot. Slot index relative to the start of main inventory. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        /**
         * Map key for the lock; rows with a negative slot are skipped on load.
         */
        public int slot;
        /** LootIgnoreList uniqueId when a slot is locked to a specific item (or
         *  empty for a reserved EMPTY slot). */
        public String id = "";
        /** Item registry id (for the ghost icon). Empty for a reserved empty slot. */
        public String item = "";
        /** Display name. */
        public String name = "";
        public Entry() {}
        public Entry(int slot, String id, String item, String name) {
            this.slot = slot; this.id = id == null ? "" : id;
            this.item = item == null ? "" : item; this.name = name == null ? "" : name;
        }
        /**
         * A JSON row with an explicit null id leaves id null, so null counts as an empty
         * reservation too.
         */
        public boolean reservedEmpty() { return id == null || id.isEmpty(); }
    }

    /**
     * Without HTML escaping, characters such as < > & in item names stay readable in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Insertion order is kept, so save() writes and entries() returns locks in the order they were
     * added.
     */
    private static final Map<Integer, Entry> LOCKS = new LinkedHashMap<>();
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/locked-slots.json");
    }

    public static void load() {
        // Set before reading, so a failed read is not retried on every accessor call.
        loaded = true;
        try {
            Path f = file();
            // A missing file means no locks; the map is cleared instead of keeping stale entries.
            if (!Files.exists(f)) { LOCKS.clear(); return; }
            // Parsing happens before clear(), so unreadable or malformed JSON logs a warning and
            // keeps the locks already in memory.
            List<Entry> list = GSON.fromJson(Files.readString(f),
                    (Type) new TypeToken<List<Entry>>() {}.getType());
            LOCKS.clear();
            // Null and negative-slot rows are dropped; if two rows share a slot, the later one
            // wins.
            if (list != null) for (Entry e : list) if (e != null && e.slot >= 0) LOCKS.put(e.slot, e);
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] locked-slots.json load failed: {}", e.getMessage());
        }
    }

    /**
     * The whole map is rewritten on every change; a failed write is only logged, and the change
     * stays in memory.
     */
    public static void save() {
        try {
            // Creates the bgplus folder on the first save.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(new ArrayList<>(LOCKS.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] locked-slots.json save failed: {}", e.getMessage());
        }
    }

    /**
     * Lazy load, so callers that run before register() still see the persisted locks.
     */
    private static void ensure() { if (!loaded) load(); }

    /** Is this main-inventory slot locked. */
    public static boolean isLocked(int slotIndex) { ensure(); return LOCKS.containsKey(slotIndex); }

    /** The locked-item entry for a slot, or null if not locked. */
    public static Entry entry(int slotIndex) { ensure(); return LOCKS.get(slotIndex); }

    /** True if any slot is locked - cheap early-out for render hooks. */
    public static boolean anyLocked() { ensure(); return !LOCKS.isEmpty(); }

    /** Number of locked slots. */
    public static int size() { ensure(); return LOCKS.size(); }

    /**
     * Foreign = a LOCKED slot holds an item other than the locked item id
     * (any item in an empty-reserved slot counts as foreign).
     */
    public static boolean isForeign(int slotIndex, class_1799 stack) {
        ensure();
        Entry e = LOCKS.get(slotIndex);
        if (e == null) return false;
        // An emptied locked slot is never foreign; only a stack actually present can be.
        if (stack == null || stack.method_7960()) return false;
        if (e.reservedEmpty()) return true; // empty-slot reservation - anything is foreign
        // Compared by the uniqueId stored at lock time, not by the registry id kept for the ghost.
        return !e.id.equals(LootIgnoreList.uniqueId(stack));
    }

    /**
     * Toggle the lock on a slot. Locking binds the slot to the item currently in
     * it, or reserves it as EMPTY (no id) if the slot is empty.
     *
     * Returns true if the slot is now locked, false if it was unlocked.
     */
    public static boolean toggle(int slotIndex, class_1799 current) {
        ensure();
        // A negative index is refused and reported as unlocked.
        if (slotIndex < 0) return false;
        // Remove first, so an existing lock is dropped whatever the slot holds now.
        Entry removed = LOCKS.remove(slotIndex);
        if (removed != null) { save(); return false; }
        Entry e;
        if (current != null && !current.method_7960()) {
            String id = LootIgnoreList.uniqueId(current);
            // Namespaced registry id string, such as "minecraft:stone", later resolved back by
            // ghostFor.
            String base = class_7923.field_41178.method_10221(current.method_7909()).toString();
            e = new Entry(slotIndex, id, base, current.method_7964().getString());
        } else {
            e = new Entry(slotIndex, "", "", "Empty slot");
        }
        LOCKS.put(slotIndex, e);
        save();
        return true;
    }

    /**
     * Re-bind a slot's lock to whatever's in it now (an empty stack turns it
     * into an empty reservation). No-op if the slot isn't locked.
     */
    public static void rebind(int slotIndex, class_1799 current) {
        ensure();
        // Edits the existing entry in place, so the slot keeps its position in the saved order.
        Entry e = LOCKS.get(slotIndex);
        if (e == null) return;
        if (current != null && !current.method_7960()) {
            e.id = LootIgnoreList.uniqueId(current);
            e.item = class_7923.field_41178.method_10221(current.method_7909()).toString();
            e.name = current.method_7964().getString();
        } else {
            e.id = ""; e.item = ""; e.name = "Empty slot";
        }
        save();
    }

    /** Drop every slot lock. */
    public static void clearAll() {
        ensure();
        // Writes to disk only when something was actually removed.
        if (!LOCKS.isEmpty()) { LOCKS.clear(); save(); }
    }

    /** Snapshot of all locks (in insertion order). */
    public static List<Entry> entries() {
        ensure();
        // The list is a new copy, but the Entry objects are the live ones, so editing them changes
        // the locks.
        return new ArrayList<>(LOCKS.values());
    }

    /** Lookup the current ghost ItemStack for a locked slot, or empty if unknown. */
    public static class_1799 ghostFor(int slotIndex) {
        ensure();
        Entry e = LOCKS.get(slotIndex);
        // Empty reservations and unlocked slots have no ghost.
        if (e == null || e.item.isEmpty()) return class_1799.field_8037;
        // Any failure while parsing or looking up the stored id yields an empty ghost instead of
        // breaking rendering.
        try {
            class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60654(e.item)).orElse(null);
            return item == null ? class_1799.field_8037 : new class_1799(item);
        } catch (Throwable t) {
            return class_1799.field_8037;
        }
    }
}
