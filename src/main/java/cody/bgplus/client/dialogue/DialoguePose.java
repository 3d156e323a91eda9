package cody.bgplus.client.dialogue;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A whole-body pose: body turn in degrees plus, per joint ({@link DialoguePuppet3D#JOINTS}), three
 * rotations in radians (x, y, z). A joint not stored is at rest (all zero).
 */
@Environment(EnvType.CLIENT)
public final class DialoguePose {
    public float bodyYaw;
    public Map<String, float[]> joints = new LinkedHashMap<>();

    /** The live rotation array of a joint, created at rest when missing; never null. */
    public float[] joint(String joint) {
        if (joints == null) joints = new LinkedHashMap<>();
        float[] v = joints.get(joint);
        if (v == null || v.length < 3) {
            float[] n = new float[3];
            if (v != null) System.arraycopy(v, 0, n, 0, v.length);
            v = n;
            joints.put(joint, v);
        }
        return v;
    }

    public DialoguePose copy() {
        DialoguePose p = new DialoguePose();
        p.bodyYaw = bodyYaw;
        if (joints != null) joints.forEach((k, v) -> p.joints.put(k, v == null ? new float[3] : v.clone()));
        return p;
    }

    /** The pose a fraction {@code f} of the way from {@code a} to {@code b}. */
    public static DialoguePose lerp(DialoguePose a, DialoguePose b, float f) {
        DialoguePose out = new DialoguePose();
        out.bodyYaw = a.bodyYaw + (b.bodyYaw - a.bodyYaw) * f;
        java.util.Set<String> names = new java.util.LinkedHashSet<>(a.joints == null ? java.util.Set.of() : a.joints.keySet());
        if (b.joints != null) names.addAll(b.joints.keySet());
        for (String n : names) {
            float[] x = a.copy().joint(n), y = b.copy().joint(n), r = out.joint(n);
            for (int i = 0; i < 3; i++) r[i] = x[i] + (y[i] - x[i]) * f;
        }
        return out;
    }
}
