package cody.bgplus.client.dialogue;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** How a keyframe moves into the next one. */
@Environment(EnvType.CLIENT)
public enum Easing {
    LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, STEP;

    /** Eased fraction for a linear fraction {@code t} in 0..1. */
    public float apply(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return switch (this) {
            case LINEAR -> t;
            case EASE_IN -> t * t;
            case EASE_OUT -> 1f - (1f - t) * (1f - t);
            case EASE_IN_OUT -> t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
            case STEP -> t < 1f ? 0f : 1f;
        };
    }

    /** Case-insensitive lookup; unknown or null is LINEAR. */
    public static Easing from(String name) {
        if (name == null) return LINEAR;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return LINEAR;
        }
    }
}
