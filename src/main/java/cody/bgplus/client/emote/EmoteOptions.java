package cody.bgplus.client.emote;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Playback options for an emote. */
@Environment(EnvType.CLIENT)
public final class EmoteOptions {
    @Environment(EnvType.CLIENT)
    public enum LoopMode { ONCE, LOOP, HOLD }

    public LoopMode loop = LoopMode.LOOP;
    public boolean cancelOnMove = true;
    public boolean cancelOnDamage = true;
    public float blendOutMs = 150f;
    public float speed = 1f;
    /** Keep facing the direction it was when the emote started. */
    public boolean lockFacing = false;
    /** Sound file name in the emote-sounds folder; empty or null = none. */
    public String sound = "";
    /** Loop the sound for the whole emote instead of playing once. */
    public boolean soundLoop = false;
    /** Ground anchor id, or "" for none. */
    public String groundAnchor = "";

    /**
     * A null loop value is read as LOOP.
     */
    public LoopMode loopMode() { return loop == null ? LoopMode.LOOP : loop; }
    /**
     * Values at or below 0.01 fall back to 1, and the maximum is 4. For example, 0 gives 1, 6
     * gives 4 and 0.5 stays 0.5.
     */
    public float speedClamped() { return speed <= 0.01f ? 1f : Math.min(4f, speed); }

    public EmoteOptions copy() {
        EmoteOptions o = new EmoteOptions();
        // The copy replaces null loop, sound and groundAnchor with defaults. Speed is copied raw,
        // not clamped.
        o.loop = loopMode(); o.cancelOnMove = cancelOnMove; o.cancelOnDamage = cancelOnDamage;
        o.blendOutMs = blendOutMs; o.speed = speed;
        o.lockFacing = lockFacing;
        o.sound = sound == null ? "" : sound;
        o.soundLoop = soundLoop;
        o.groundAnchor = groundAnchor == null ? "" : groundAnchor;
        return o;
    }
}
