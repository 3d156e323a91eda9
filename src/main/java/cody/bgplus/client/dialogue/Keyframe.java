package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A pose at a time (seconds) in an animation, with the easing used to move on to the next key. */
@Environment(EnvType.CLIENT)
public final class Keyframe {
    public float time;
    public DialoguePose pose;
    /** An {@link Easing} name; unknown or null is LINEAR. */
    public String easing = Easing.LINEAR.name();

    public Keyframe(float time, DialoguePose pose) {
        this.time = time;
        this.pose = pose;
    }

    public Easing easing() { return Easing.from(easing); }

    public Keyframe copy() {
        Keyframe k = new Keyframe(time, pose == null ? new DialoguePose() : pose.copy());
        k.easing = easing;
        return k;
    }
}
