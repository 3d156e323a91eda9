package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Persists the Rune Group Spotter checkbox + pin state PER ARRAY LOCATION to
 * a local json file (bgplus/rune-selections.json in the game directory), so a
 * marked-up array comes back across relogs.
 *
 * Storage shape:
 *   { "minecraft:overworld|100,64,-200": { "checked": ["minecraft:diamond_block"], "pins": ["minecraft:gold_block"] } }
 */
@Environment(EnvType.CLIENT)
public final class RuneSelectionStore {
    private RuneSelectionStore() {}

    @Environment(EnvType.CLIENT)
    public static final class Sel {
        public List<String> checked = new ArrayList<>();
        public List<String> pins    = new ArrayList<>();
    }

    private static final Gson GSON = new Gson();
    private static final Map<String, Sel> SELS = new HashMap<>();
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/rune-selections.json");
    }

    /**
     * A null dimension gives a key like "?|100,64,-200", kept apart from any named dimension.
     */
    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        return (dim == null ? "?" : dim.method_29177().toString())
                + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    public static void load() {
        // The flag is set before reading, so a missing or broken file is not retried on every get.
        // On failure SELS keeps whatever it already held.
        loaded = true;
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            Type type = new TypeToken<Map<String, Sel>>() {}.getType();
            Map<String, Sel> m = GSON.fromJson(Files.readString(f), type);
            // Gson returns null for an empty file. In that case SELS is left as it was.
            if (m != null) { SELS.clear(); SELS.putAll(m); }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] rune-selections.json load failed: {}", e.getMessage());
        }
    }

    public static Sel get(class_5321<class_1937> dim, class_2338 pos) {
        if (!loaded) load();
        // The Sel returned for a miss is not stored. Changes to it persist only when passed to
        // put.
        if (pos == null) return new Sel();
        Sel s = SELS.get(key(dim, pos));
        return s != null ? s : new Sel();
    }

    /**
     * Stores this location's checked + pins. Removes the entry once both sets
     * are empty so there's no leftover empty row; the file is only rewritten
     * when the stored data actually changes shape this way.
     */
    public static void put(class_5321<class_1937> dim, class_2338 pos,
                           Collection<String> checked, Collection<String> pins) {
        if (pos == null) return;
        if (!loaded) load();
        String k = key(dim, pos);
        // A null collection is treated the same as an empty one.
        boolean noChecked = checked == null || checked.isEmpty();
        boolean noPins = pins == null || pins.isEmpty();
        if (noChecked && noPins) {
            // Nothing to remember — drop any entry and write only if it existed.
            if (SELS.remove(k) == null) return;
        } else {
            Sel s = new Sel();
            // The values are put in new lists, so later edits to the caller's collections don't
            // change what is stored.
            if (checked != null) s.checked = new ArrayList<>(checked);
            if (pins != null) s.pins = new ArrayList<>(pins);
            SELS.put(k, s);
        }
        try {
            // The directory may not exist on the first save. Every put rewrites the whole map. A
            // failed write is only logged, and the change stays in memory.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(SELS));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] rune-selections.json save failed: {}", e.getMessage());
        }
    }
}
