package cody.bgplus.client.idle;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Gem Web node POSITIONS. Baked per-node defaults live on {@link GemUpgrade} (gx/gy); this store is only the optional RUNTIME overrides ({@code bgplus/idle/gemweb-layout.json}).
 * {@link #gx}/{@link #gy} return the override if present, else the baked default.
 *
 * <p>Export writes one line per node with its position rounded to whole numbers, for pasting into GemUpgrade.
 */
@Environment(EnvType.CLIENT)
public final class GemWebLayout {
    private static final String FILE = "bgplus/idle/gemweb-layout.json";

    private GemWebLayout() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until first use. Keys are enum constant names, and values hold {gx, gy}.
     */
    private static Map<String, float[]> overrides;

    private static Map<String, float[]> map() {
        // Loads lazily the first time anything is read or written.
        if (overrides == null) load();
        return overrides;
    }

    private static Path path() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    public static void load() {
        // The map is replaced before the file is read, so a missing or unreadable file leaves it
        // empty, not null, and load is not retried. Calling load() again discards moves made by
        // put() that were never saved.
        overrides = new LinkedHashMap<>();
        Path p = path();
        if (!Files.exists(p)) return; // no file: all nodes use their baked defaults
        try {
            // The LinkedHashMap type keeps file order, and save writes entries back in that order.
            Map<String, float[]> loaded = GSON.fromJson(Files.readString(p), new TypeToken<LinkedHashMap<String, float[]>>() {}.getType());
            if (loaded != null) {
                for (Map.Entry<String, float[]> e : loaded.entrySet()) {
                    // Entries with fewer than two numbers are dropped, which is what lets gx/gy
                    // read [0] and [1] unchecked.
                    if (e.getValue() != null && e.getValue().length >= 2) overrides.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load gem-web layout: {}", ex.getMessage());
        }
    }

    public static float gx(GemUpgrade u) {
        // Matched by name(). Renaming a constant orphans its override, which still stays in the
        // map and is saved again.
        float[] v = map().get(u.name());
        return v != null ? v[0] : u.gx;
    }

    public static float gy(GemUpgrade u) {
        float[] v = map().get(u.name());
        return v != null ? v[1] : u.gy;
    }

    /** Moves a node without saving. */
    public static void put(String name, float gx, float gy) {
        // Stays in memory only until save() or set().
        map().put(name, new float[]{gx, gy});
    }

    /** Moves a node and saves the layout. */
    public static void set(String name, float gx, float gy) {
        put(name, gx, gy);
        save();
    }

    public static boolean hasOverrides() {
        return !map().isEmpty();
    }

    /** Drops all overrides (revert to baked defaults) and deletes the file. */
    public static void reset() {
        // Memory is cleared first. If the delete fails, the old file comes back on the next load.
        map().clear();
        try {
            Files.deleteIfExists(path());
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] gem-web layout reset: {}", e.getMessage());
        }
    }

    public static void save() {
        try {
            Path p = path();
            // Needed on the first save, when the bgplus/idle folder may not exist.
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(map()));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save gem-web layout: {}", e.getMessage());
        }
    }

    /** Export the gem-web layout as compact enum lines for GemUpgrade. Writes bgplus/exports/gemweb-layout.txt, returns the path. */
    public static Path exportEnumText() {
        StringBuilder sb = new StringBuilder("# Gem web node positions (gx, gy) - paste into GemUpgrade.java\n");
        for (GemUpgrade u : GemUpgrade.ALL) {
            // Rounds half up: 41.5 becomes 42, so the exported positions can differ slightly from
            // the live layout.
            int gx = Math.round(GemWebLayout.gx(u));
            int gy = Math.round(GemWebLayout.gy(u));
            sb.append(String.format("%-20s %d, %d%n", u.name(), gx, gy));
        }
        Path out = FabricLoader.getInstance().getGameDir().resolve("bgplus/exports/gemweb-layout.txt");
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to export gem-web layout: {}", e.getMessage());
        }
        // The path is returned even when the write failed.
        return out;
    }
}
