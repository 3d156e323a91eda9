package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A keyframed pose clip: keys by time in seconds, a length, and whether it loops. */
@Environment(EnvType.CLIENT)
public final class DialogueAnimation {
    public List<Keyframe> keyframes = new ArrayList<>();
    /** Length in seconds. */
    public float duration = 1f;
    public boolean loop = true;

    /**
     * The pose at {@code t} seconds: looping clips wrap at the duration, others hold their last
     * key. Between two keys the pose is eased with the earlier key's easing.
     */
    public DialoguePose sample(float t) {
        if (keyframes == null || keyframes.isEmpty()) return new DialoguePose();
        List<Keyframe> keys = new ArrayList<>(keyframes);
        keys.sort(Comparator.comparingDouble(k -> k.time));
        if (loop && duration > 0f && (t < 0f || t > duration)) {
            t = t % duration;
            if (t < 0f) t += duration;
        } else {
            t = Math.max(0f, Math.min(duration, t));
        }
        Keyframe first = keys.get(0);
        if (t <= first.time) return pose(first);
        for (int i = 0; i < keys.size() - 1; i++) {
            Keyframe a = keys.get(i), b = keys.get(i + 1);
            if (t >= a.time && t <= b.time) {
                float span = b.time - a.time;
                float f = span <= 0f ? 1f : (t - a.time) / span;
                return DialoguePose.lerp(pose(a), pose(b), a.easing().apply(f));
            }
        }
        return pose(keys.get(keys.size() - 1));
    }

    private static DialoguePose pose(Keyframe k) {
        return k.pose == null ? new DialoguePose() : k.pose.copy();
    }

    public DialogueAnimation copy() {
        DialogueAnimation a = new DialogueAnimation();
        a.duration = duration;
        a.loop = loop;
        if (keyframes != null) for (Keyframe k : keyframes) a.keyframes.add(k.copy());
        return a;
    }

    /** A single-key looping clip holding one pose. */
    public static DialogueAnimation ofPose(DialoguePose p) {
        DialogueAnimation a = new DialogueAnimation();
        a.keyframes.add(new Keyframe(0f, p == null ? new DialoguePose() : p.copy()));
        a.duration = 1f;
        a.loop = true;
        return a;
    }

    /** Idle breathing: the chest and head rise and settle over four seconds, arms slightly out. */
    public static DialogueAnimation breathing() {
        DialogueAnimation a = new DialogueAnimation();
        a.duration = 4f;
        a.loop = true;
        a.keyframes.add(breath(0f, 0f));
        a.keyframes.add(breath(2f, 1f));
        a.keyframes.add(breath(4f, 0f));
        return a;
    }

    private static Keyframe breath(float time, float in) {
        DialoguePose p = new DialoguePose();
        p.joint("body")[0] = 0.03f * in;
        p.joint("head")[0] = 0.025f * in;
        p.joint("rightArm")[2] = 0.08f;
        p.joint("leftArm")[2] = -0.08f;
        Keyframe k = new Keyframe(time, p);
        k.easing = Easing.EASE_IN_OUT.name();
        return k;
    }
}
