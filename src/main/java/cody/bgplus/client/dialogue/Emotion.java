package cody.bgplus.client.dialogue;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The mood a dialogue line is spoken with; picks the portrait's pose or animation. */
@Environment(EnvType.CLIENT)
public enum Emotion {
    NEUTRAL, HAPPY, SAD, ANGRY, SURPRISED, THINKING;

    /** Case-insensitive lookup; an unknown, blank or null name is NEUTRAL (never null). */
    public static Emotion from(String name) {
        if (name == null) return NEUTRAL;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NEUTRAL;
        }
    }
}
