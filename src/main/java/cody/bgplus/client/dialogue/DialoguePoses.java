/*
 * Loads still poses per emotion once, from a JSON object in the game directory keyed by emotion
 * name, into an EnumMap cached for the session; get reads only that cache. Keys are matched
 * through Emotion.from. A read error is logged and leaves the map holding whatever was put in
 * before the failure.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Stored still poses per emotion, read from {@code bgplus/dialogue/poses.json}. */
@Environment(EnvType.CLIENT)
public final class DialoguePoses {
    private DialoguePoses() {}

    private static Map<Emotion, DialoguePose> poses;

    private static Map<Emotion, DialoguePose> load() {
        if (poses != null) return poses;
        poses = new EnumMap<>(Emotion.class);
        try {
            Path f = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("poses.json");
            if (Files.exists(f)) {
                Map<String, DialoguePose> m = new Gson().fromJson(Files.readString(f),
                        new TypeToken<Map<String, DialoguePose>>() {}.getType());
                if (m != null) m.forEach((k, v) -> {
                    Emotion e = Emotion.from(k);
                    // Emotion.from turns unknown names into NEUTRAL, so a NEUTRAL result is kept
                    // only when the key really spells neutral. For example, the key "happy "
                    // becomes HAPPY, while "joyful" is dropped instead of overwriting the neutral
                    // pose.
                    if (v != null && (e != Emotion.NEUTRAL || Emotion.NEUTRAL.name().equalsIgnoreCase(k.trim()))) poses.put(e, v);
                });
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read poses.json: {}", e.toString());
        }
        return poses;
    }

    /** The stored pose for an emotion, or null when none is stored. */
    public static synchronized DialoguePose get(Emotion emo) {
        return emo == null ? null : load().get(emo);
    }
}
