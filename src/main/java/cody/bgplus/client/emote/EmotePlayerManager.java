package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialoguePose;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Which player plays which emote, and the pose each shows now. Playback follows the emote's
 * options: speed (clamped), loop mode (ONCE ends after the clip, LOOP wraps, HOLD keeps the last
 * frame until stopped) and blend-out (a stopped emote eases back to standing over blendOutMs).
 */
@Environment(EnvType.CLIENT)
public final class EmotePlayerManager {
    private EmotePlayerManager() {}

    private static final class Playing {
        final Emote emote;
        final long startMs;
        volatile long stopMs = -1L;
        Playing(Emote emote, long startMs) { this.emote = emote; this.startMs = startMs; }
    }

    private static final Map<UUID, Playing> playing = new ConcurrentHashMap<>();

    public static void play(UUID player, Emote e) {
        if (player == null || e == null || e.clip == null) return;
        playing.put(player, new Playing(e, System.currentTimeMillis()));
    }

    /** Stop a player's emote; with a blend-out it eases back to standing first. */
    public static void stop(UUID player) {
        if (player == null) return;
        Playing p = playing.get(player);
        if (p == null || p.stopMs >= 0) return;
        if (p.emote.options().blendOutMs <= 0f) playing.remove(player);
        else p.stopMs = System.currentTimeMillis();
    }

    public static boolean isEmoting(UUID player) {
        return player != null && live(player, System.currentTimeMillis()) != null;
    }

    /** The emote a player is playing (stopping ones count until their blend-out ends), or null. */
    public static Emote current(UUID player) {
        Playing p = player == null ? null : live(player, System.currentTimeMillis());
        return p == null ? null : p.emote;
    }

    /** The pose a player shows at {@code nowMs}, or null when not emoting. */
    public static DialoguePose pose(UUID player, long nowMs) {
        Playing p = player == null ? null : live(player, nowMs);
        if (p == null) return null;
        EmoteOptions o = p.emote.options();
        long until = p.stopMs >= 0 ? p.stopMs : nowMs;
        DialoguePose pose = p.emote.clip.sample(clipTime(p, until));
        if (p.stopMs >= 0) {
            float f = Math.min(1f, (nowMs - p.stopMs) / Math.max(1f, o.blendOutMs));
            pose = DialoguePose.lerp(pose, new DialoguePose(), f);
        }
        return pose;
    }

    /** Seconds into the clip: scaled by speed; ONCE and HOLD stop at the end. */
    private static float clipTime(Playing p, long nowMs) {
        float t = (nowMs - p.startMs) / 1000f * p.emote.options().speedClamped();
        float d = p.emote.clip.duration;
        return switch (p.emote.options().loopMode()) {
            case LOOP -> d > 0f ? t % d : 0f;
            case ONCE, HOLD -> Math.min(t, Math.max(0f, d));
        };
    }

    /** The entry if still playing at {@code nowMs}; drops finished ones (ONCE past its end, blend-out done). */
    private static Playing live(UUID player, long nowMs) {
        Playing p = playing.get(player);
        if (p == null) return null;
        EmoteOptions o = p.emote.options();
        boolean done;
        if (p.stopMs >= 0) {
            done = nowMs - p.stopMs >= o.blendOutMs;
        } else {
            float t = (nowMs - p.startMs) / 1000f * o.speedClamped();
            done = o.loopMode() == EmoteOptions.LoopMode.ONCE && t >= p.emote.clip.duration;
        }
        if (done) {
            playing.remove(player, p);
            return null;
        }
        return p;
    }
}
