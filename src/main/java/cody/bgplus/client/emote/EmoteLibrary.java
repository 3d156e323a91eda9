/*
 * Keeps one insertion-ordered map from emote id to emote, built on first use from the bundled JSON
 * list and then from each .json file in the game directory's bgplus/emotes folder, so a later
 * entry with the same id replaces an earlier one. The all, get and save methods are synchronized
 * and each goes through load, so the map is built once and afterwards changes only through save.
 * Entries without an id or a clip are skipped at every step.
 */
package cody.bgplus.client.emote;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Every emote: the ones shipped in {@code assets/bgplus/emotes/emotes.json}, then the player's own
 * in {@code bgplus/emotes/<id>.json} (the same id replaces a shipped one).
 */
@Environment(EnvType.CLIENT)
public final class EmoteLibrary {
    private EmoteLibrary() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first load; once set it is never rebuilt, so files added to the folder
     * afterwards are only seen through save.
     */
    private static Map<String, Emote> byId;

    static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("emotes");
    }

    private static Map<String, Emote> load() {
        if (byId != null) return byId;
        // The map is cached before anything is read, so if reading fails the partial or empty map
        // stays cached for the rest of the session.
        byId = new LinkedHashMap<>();
        try (InputStream in = EmoteLibrary.class.getResourceAsStream("/assets/bgplus/emotes/emotes.json")) {
            if (in != null) {
                List<Emote> l = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<List<Emote>>() {}.getType());
                if (l != null) for (Emote e : l) if (usable(e)) byId.put(e.id, e);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read shipped emotes: {}", e.toString());
        }
        if (Files.isDirectory(dir())) {
            try (Stream<Path> s = Files.list(dir())) {
                // Sorting by path fixes the order: if two files declare the same id, the one that
                // sorts later wins.
                for (Path p : s.filter(x -> x.toString().endsWith(".json")).sorted().toList()) {
                    try {
                        Emote e = GSON.fromJson(Files.readString(p), Emote.class);
                        // The key is the id inside the file, not the file name.
                        if (usable(e)) byId.put(e.id, e);
                    } catch (Exception ex) {
                        BlockgamePlus.LOGGER.warn("Could not read emote {}: {}", p.getFileName(), ex.toString());
                    }
                }
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("Could not list emotes: {}", e.toString());
            }
        }
        return byId;
    }

    private static boolean usable(Emote e) {
        return e != null && e.id != null && !e.id.isBlank() && e.clip != null;
    }

    /** All emotes, shipped first, then the player's own in file-name order. */
    public static synchronized List<Emote> all() { return new ArrayList<>(load().values()); }

    public static synchronized Emote get(String id) {
        return id == null ? null : load().get(id);
    }

    /** Store an emote in the player's folder (replacing one with the same id). */
    public static synchronized void save(Emote e) {
        if (!usable(e)) return;
        // Sanitized before writing so the id doubles as a file name, for example " My Wave! "
        // becomes "my_wave".
        e.id = sanitizeId(e.id);
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve(e.id + ".json"), GSON.toJson(e));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("Could not save emote {}: {}", e.id, ex.toString());
        }
        // The map is updated whatever the write did; calling load() here builds the map first if
        // nothing has read it yet.
        load().put(e.id, e);
    }

    /** A file-safe id: lower case, runs of other characters become one "_", never blank. */
    public static String sanitizeId(String raw) {
        // Trace: "--Hi There--" becomes "--hi there--", then "_hi_there_", then "hi_there";
        // existing underscores are kept, so "a__b" stays as it is.
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        // Input with no letters or digits, such as "!!!", ends up empty and falls back to "emote".
        return s.isEmpty() ? "emote" : s;
    }
}
