package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialogueAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A player emote: a keyframed clip plus playback options. Its JSON form (Gson, field names as
 * here) is what the emote files, the relay and the map server's converter carry.
 */
@Environment(EnvType.CLIENT)
public final class Emote {
    public String id;
    public String name;
    public String author;
    public DialogueAnimation clip;
    public EmoteOptions opts;

    public Emote(String id, String name, DialogueAnimation clip, EmoteOptions opts) {
        this.id = id;
        this.name = name;
        this.clip = clip;
        this.opts = opts;
    }

    /** The playback options; defaults when the emote carries none. */
    public EmoteOptions options() {
        if (opts == null) opts = new EmoteOptions();
        return opts;
    }
}
