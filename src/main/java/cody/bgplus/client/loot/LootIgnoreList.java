package cody.bgplus.client.loot;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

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
 * Persisted "ignore this item" list for loot buttons, saved to bgplus/loot-ignore.json.
 * The list is cached in memory and only written to disk when it changes.
 *
 * <p>Identity is the base registry id PLUS the BGI item id, because one registry item can
 * be many distinct custom items. Keying on the registry id alone would make ignoring one
 * custom item ignore them all.
 */
@Environment(EnvType.CLIENT)
public final class LootIgnoreList {

    private LootIgnoreList() {}

    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public String id;    // unique key: registry id (+ BGI item id for custom items)
        public String name;  // human-readable item name shown in the list
        public String item;  // base registry id used to render the icon

        public Entry() {}

        public Entry(String id, String name, String item) {
            this.id = id;
            this.name = name;
            this.item = item;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/loot-ignore.json");
    }

    /** Loads the list from disk. Seeds the three defaults on first run. */
    public static void load() {
        // The flag is set before reading, so ensure() never retries after a failed load. A failure
        // keeps whatever entries were already in memory.
        loaded = true;
        try {
            Path path = file();
            // Defaults are seeded only when no file exists. An existing file, even one holding an
            // empty list, is never reseeded.
            if (!Files.exists(path)) {
                ENTRIES.clear();
                seedDefaults();
                save();
                return;
            }
            List<Entry> list = GSON.fromJson(Files.readString(path),
                    new TypeToken<List<Entry>>() {}.getType());
            // Clearing happens only after a successful parse, so a malformed file leaves memory
            // untouched.
            ENTRIES.clear();
            // Entries without an id are dropped. For a duplicate id the last entry wins, and it
            // keeps the first one's position.
            if (list != null) for (Entry e : list) if (e != null && e.id != null) ENTRIES.put(e.id, e);
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] loot-ignore.json load failed: {}", e.getMessage());
        }
    }

    /** Best-effort flush to disk. */
    public static void save() {
        try {
            Files.createDirectories(file().getParent());
            // The whole list is rewritten in insertion order, as the JSON array that load() reads
            // back.
            Files.writeString(file(), GSON.toJson(new ArrayList<>(ENTRIES.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] loot-ignore.json save failed: {}", e.getMessage());
        }
    }

    private static void seedDefaults() {
        for (String id : new String[]{"minecraft:wheat_seeds", "minecraft:beetroot_seeds", "minecraft:magma_block"}) {
            class_1799 stack = stackOf(id);
            // Ids that resolve to no item are skipped.
            if (!stack.method_7960()) ENTRIES.put(id, new Entry(id, stack.method_7964().getString(), id));
        }
    }

    private static void ensure() { if (!loaded) load(); }

    /** True if this stack is on the ignore list (matched by full unique id). */
    public static boolean isIgnored(class_1799 stack) {
        ensure();
        return ENTRIES.containsKey(uniqueId(stack));
    }

    /**
     * Adds the stack's exact item (registry id + BGI item id) if absent, removes it if
     * present. Saves immediately.
     * @return true if now ignored, false if removed.
     */
    public static boolean toggle(class_1799 stack) {
        ensure();
        // A null or empty stack returns false and saves nothing.
        if (stack == null || stack.method_7960()) return false;
        String id = uniqueId(stack);
        boolean nowIgnored;
        if (ENTRIES.remove(id) != null) {
            nowIgnored = false;
        } else {
            // The plain registry id is stored so the icon can render without BGI data.
            String base = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            ENTRIES.put(id, new Entry(id, stack.method_7964().getString(), base));
            nowIgnored = true;
        }
        save();
        return nowIgnored;
    }

    /** Removes an entry by its unique id (list UI delete). */
    public static void remove(String id) {
        ensure();
        if (id == null) return;
        if (ENTRIES.remove(id) != null) save();
    }

    public static List<Entry> entries() { ensure(); return new ArrayList<>(ENTRIES.values()); }
    public static int size() { ensure(); return ENTRIES.size(); }

    public static class_1799 iconFor(Entry e) { return e == null ? class_1799.field_8037 : stackOf(e.item); }

    private static class_1799 stackOf(String registryId) {
        try {
            // A malformed identifier throws, and the catch turns it into an empty stack.
            class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60654(registryId)).orElse(null);
            return item == null ? class_1799.field_8037 : new class_1799(item);
        } catch (Throwable t) {
            return class_1799.field_8037;
        }
    }

    /** Distinct, stable key for a specific stack: the base registry id, plus "#" and the
     * BGI item id when the stack is a custom BGI item. */
    public static String uniqueId(class_1799 stack) {
        String base = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String bgi = bgiItemId(stack);
        // A vanilla stack gives "minecraft:paper". A custom one gives something like
        // "minecraft:paper#abc".
        return bgi == null ? base : base + "#" + bgi;
    }

    /** The parsed BGI item id of a stack; null for non-BGI stacks or when parsing fails. */
    private static String bgiItemId(class_1799 stack) {
        try {
            // Any non-success result or exception gives null, and the stack is then keyed as plain
            // vanilla.
            if (BGIParser.parse(stack) instanceof BGIParseResult.BGIParseSuccess<BGIData> parsed) {
                return parsed.getValue().getString(BGIField.ITEM_ID).orElse(null);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
