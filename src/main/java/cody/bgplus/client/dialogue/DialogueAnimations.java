/*
 * Keeps named animation clips in an insertion-ordered map that is read once from a JSON file in
 * the game directory and then cached in a static field. Lookups by name or by emotion name go
 * through that cache. Saving stores a copy and removing deletes an entry, and each change rewrites
 * the whole file as pretty-printed JSON. The public methods are synchronized on the class, so the
 * first load and every write run one at a time. Read and write errors are logged as warnings, not
 * thrown.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Saved animation clips by name (an {@link Emotion} name overrides that emotion's built-in clip),
 * kept in {@code bgplus/dialogue/animations.json}.
 */
@Environment(EnvType.CLIENT)
public final class DialogueAnimations {
    private DialogueAnimations() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first load and never reset after it, so a read that failed leaves the map
     * empty for the rest of the session.
     */
    private static Map<String, DialogueAnimation> clips;

    static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("animations.json");
    }

    private static Map<String, DialogueAnimation> load() {
        if (clips != null) return clips;
        clips = new LinkedHashMap<>();
        try {
            Path f = file();
            if (Files.exists(f)) {
                // The TypeToken carries the generic type, so Gson builds DialogueAnimation values
                // inside a LinkedHashMap that keeps the file's key order.
                Map<String, DialogueAnimation> m = GSON.fromJson(Files.readString(f),
                        new TypeToken<LinkedHashMap<String, DialogueAnimation>>() {}.getType());
                if (m != null) clips.putAll(m);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read animations.json: {}", e.toString());
        }
        return clips;
    }

    public static synchronized List<String> names() { return new ArrayList<>(load().keySet()); }

    public static synchronized DialogueAnimation get(String name) {
        return name == null ? null : load().get(name);
    }

    public static synchronized DialogueAnimation get(Emotion emo) {
        return emo == null ? null : get(emo.name());
    }

    public static synchronized void save(String name, DialogueAnimation anim) {
        if (name == null || anim == null) return;
        // A copy is stored so that later edits to the caller's clip do not change the cached one
        // until it is saved again.
        load().put(name, anim.copy());
        write();
    }

    public static synchronized void remove(String name) {
        if (load().remove(name) != null) write();
    }

    private static void write() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(clips));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not save animations.json: {}", e.toString());
        }
    }
}
