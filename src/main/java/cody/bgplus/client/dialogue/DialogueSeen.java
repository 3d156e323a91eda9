/*
 * Records the ids of conversations already had, as a set loaded once from a JSON list in the game
 * directory and then cached. has checks membership, and mark adds an id and rewrites the file.
 * Failures are logged, and a failed load leaves an empty set.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Conversations the player has already had, kept in {@code bgplus/dialogue/seen.json}. */
@Environment(EnvType.CLIENT)
public final class DialogueSeen {
    private DialogueSeen() {}

    private static final Gson GSON = new Gson();
    private static Set<String> seen;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("seen.json");
    }

    private static Set<String> load() {
        if (seen != null) return seen;
        seen = new LinkedHashSet<>();
        try {
            Path f = file();
            if (Files.exists(f)) {
                List<String> l = GSON.fromJson(Files.readString(f), new TypeToken<List<String>>() {}.getType());
                if (l != null) seen.addAll(l);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read seen dialogues: {}", e.toString());
        }
        return seen;
    }

    public static synchronized boolean has(String id) {
        return id != null && load().contains(id);
    }

    public static synchronized void mark(String id) {
        // Set.add returns false for an id already present, so the file is rewritten only when the
        // set actually grows.
        if (id == null || !load().add(id)) return;
        try {
            Files.createDirectories(file().getParent());
            // Writes the whole set as a JSON array in first-marked order, the same shape load
            // reads back.
            Files.writeString(file(), GSON.toJson(seen));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not save seen dialogues: {}", e.toString());
        }
    }
}
