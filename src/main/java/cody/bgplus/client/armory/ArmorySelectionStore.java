/*
 * Loads the whole JSON map into memory on the first get or put, then answers reads from memory,
 * and each put that changes something rewrites the full file. Entries are keyed by dimension id
 * plus block position, so two tables share an entry only when both match.
 */
package cody.bgplus.client.armory;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Persists the Armory's checked pieces and pinned stats per Armory table, in
 * {@code bgplus/armory-selections.json} keyed "dimension|x,y,z", so they come back on reopen.
 */
@Environment(EnvType.CLIENT)
public final class ArmorySelectionStore {
    private ArmorySelectionStore() {}

    /** One table's checked gear keys and pinned stat keys. */
    @Environment(EnvType.CLIENT)
    public record Sel(List<String> checked, List<String> pins) {}

    private static final Gson GSON = new Gson();
    private static final Map<String, Sel> SELS = new HashMap<>();
    /**
     * load() sets this before reading, so a missing or unreadable file is not retried on later
     * calls.
     */
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/armory-selections.json");
    }

    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        // A null dimension becomes "?"; for example, a table at 10,64,-3 with no dimension is
        // keyed "?|10,64,-3".
        return (dim == null ? "?" : dim.method_29177().toString())
                + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    private static void load() {
        loaded = true;
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            Map<String, Sel> m = GSON.fromJson(Files.readString(f), new TypeToken<Map<String, Sel>>() {}.getType());
            // A file whose JSON is just null parses to null and leaves the in-memory map as it
            // was.
            if (m != null) { SELS.clear(); SELS.putAll(m); }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] armory-selections.json load failed: {}", e.getMessage());
        }
    }

    /** This table's selection; empty lists when none is stored. */
    public static Sel get(class_5321<class_1937> dim, class_2338 pos) {
        if (!loaded) load();
        // A null position never matches, and the caller still gets a non-null Sel holding two
        // empty lists.
        Sel s = pos == null ? null : SELS.get(key(dim, pos));
        return s != null ? s : new Sel(List.of(), List.of());
    }

    /** Store this table's selection (dropping the entry when both sets are empty) and write the file. */
    public static void put(class_5321<class_1937> dim, class_2338 pos, Set<String> checked, Set<String> pins) {
        if (pos == null) return;
        if (!loaded) load();
        String k = key(dim, pos);
        boolean empty = (checked == null || checked.isEmpty()) && (pins == null || pins.isEmpty());
        if (empty) {
            // Clearing a table that had no stored entry returns here, so nothing is written to
            // disk.
            if (SELS.remove(k) == null) return;
        } else {
            // The sets are copied into immutable lists, so later changes to the caller's sets
            // don't reach the stored map.
            SELS.put(k, new Sel(checked == null ? List.of() : List.copyOf(checked), pins == null ? List.of() : List.copyOf(pins)));
        }
        try {
            Files.createDirectories(file().getParent());
            // The whole map is rewritten on each change; a failure is only logged, leaving memory
            // ahead of the file until the next successful save.
            Files.writeString(file(), GSON.toJson(SELS));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] armory-selections.json save failed: {}", e.getMessage());
        }
    }
}
