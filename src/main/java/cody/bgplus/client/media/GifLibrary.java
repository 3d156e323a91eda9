/*
 * Keeps the player's saved gifs in a map from trimmed, lowercased name to record, filled from
 * bgplus/gifs.json under the game directory on first use and kept in insertion order. Every public
 * method is synchronized and goes through load(). put and remove rewrite the whole file after each
 * change. When the file exists but cannot be read, the unreadable flag set from keepUnreadable's
 * result turns every later write into a no-op for the session.
 */
package cody.bgplus.client.media;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** The player's saved gifs by name (case-insensitive), kept in {@code bgplus/gifs.json}. */
@Environment(EnvType.CLIENT)
public final class GifLibrary {
    private GifLibrary() {}

    /** A saved gif: its name, the original link and the resolved media path with its size. */
    @Environment(EnvType.CLIENT)
    public record Saved(String name, String url, String path, int w, int h) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first load(), then the cached map for the rest of the session, even after a
     * failed read.
     */
    private static Map<String, Saved> saved;
    private static boolean unreadable;

    private static Path file() { return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("gifs.json"); }

    private static Map<String, Saved> load() {
        if (saved != null) return saved;
        saved = new LinkedHashMap<>();
        try {
            if (Files.exists(file())) {
                List<Saved> l = GSON.fromJson(Files.readString(file()), new TypeToken<List<Saved>>() {}.getType());
                // Entries without a name are dropped; names differing only in case collapse to the
                // last one in the file.
                if (l != null) for (Saved s : l) if (s != null && s.name() != null) saved.put(key(s.name()), s);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read gifs.json: {}", e.toString());
            // Saving goes on over a copy of the unreadable file; it stops only where no copy could be kept.
            unreadable = !BlockgamePlus.keepUnreadable(file());
        }
        return saved;
    }

    /**
     * Example: "  Cat Dance " gives the key "cat dance".
     */
    private static String key(String name) { return name.trim().toLowerCase(Locale.ROOT); }

    public static synchronized void put(String name, String url, String path, int w, int h) {
        if (name == null || name.isBlank() || path == null) return;
        // The shown name keeps its case; putting an existing key replaces the record but keeps its
        // place in the map's order.
        load().put(key(name), new Saved(name.trim(), url, path, w, h));
        write();
    }

    public static synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (Saved s : load().values()) out.add(s.name());
        // Sorted case-insensitively, whatever the file order.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public static synchronized Saved get(String name) {
        return name == null ? null : load().get(key(name));
    }

    public static synchronized boolean remove(String name) {
        // A null name returns false before anything is loaded; the file is rewritten only when an
        // entry was actually removed.
        if (name == null || load().remove(key(name)) == null) return false;
        write();
        return true;
    }

    /**
     * Reached only from synchronized methods after load(), so saved is non-null; a failed write is
     * logged and the in-memory change stays.
     */
    private static void write() {
        if (unreadable) return;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(new ArrayList<>(saved.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not save gifs.json: {}", e.toString());
        }
    }
}
