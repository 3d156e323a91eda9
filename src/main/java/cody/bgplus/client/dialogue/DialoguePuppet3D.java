package cody.bgplus.client.dialogue;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws the player model as a dialogue portrait. All calls share one mutable model: render,
 * renderWithPose, snapshot and jointScreenPos each overwrite its joint rotations, so one instance
 * holds only the last pose applied.
 */
@Environment(EnvType.CLIENT)
public final class DialoguePuppet3D implements Puppet {

    /** Joint ids (human names). */
    public static final String[] JOINTS = {
            "head", "body", "rightArm", "rightForearm", "leftArm", "leftForearm",
            "rightLeg", "rightShin", "leftLeg", "leftShin"};

    private static final int FULL_BRIGHT = 0xF000F0;

    private final Supplier<class_2960> skin;
    private final BendyPlayerModel model;

    public DialoguePuppet3D(class_2960 skin, boolean slim) { this(() -> skin, slim); }

    /**
     * The skin supplier is read on every draw, so the texture can change after construction. A
     * null result falls back to the default wide skin.
     */
    public DialoguePuppet3D(Supplier<class_2960> skin, boolean slim) {
        this.skin = skin;
        /* Self-contained bendy-limb model (see BendyPlayerModel). */
        this.model = new BendyPlayerModel(slim);
    }

    /* ---- dialogue portrait ---------------------------------------------- */

    @Override
    public void render(class_332 ctx, int cx, int originY, float scale,
                       String emotion, long animTimeMs, boolean talking) {
        // Milliseconds to seconds; every sine rate below is per second.
        float t = animTimeMs / 1000f;
        Emotion emo = Emotion.from(emotion);

        /* Playback source (priority): key-framed animation (looked up by the
         * raw key first, then by emotion) -> stored emotion pose -> hardcoded
         * fallback. Talk-wobble layers on after the keyframe sample so it
         * survives playback. */
        float bodyYaw;
        // The raw key is tried first, so a custom animation can override an emotion's built-in
        // one.
        DialogueAnimation anim = DialogueAnimations.get(emotion);
        if (anim == null) anim = DialogueAnimations.get(emo);
        DialoguePose saved = DialoguePoses.get(emo);
        if (anim != null && !anim.keyframes.isEmpty()) {
            DialoguePose sampled = anim.sample(t);
            applyPose(sampled);
            bodyYaw = sampled.bodyYaw;
            // Added after applyPose, which overwrote the head's first rotation component, so the
            // wobble rides on top of the keyframe. sin(16t)·0.06 swings ±0.06 about 2.5 times a
            // second; keep it equal to the hardcoded path.
            if (talking) model.head.field_3654 += (float) Math.sin(t * 16f) * 0.06f;
        } else if (saved != null) {
            applyPose(saved);
            bodyYaw = saved.bodyYaw;
            if (talking) model.head.field_3654 += (float) Math.sin(t * 16f) * 0.06f;
        } else {
            bodyYaw = hardcodedPose(emo, t, talking);
        }

        drawModel(ctx, cx, originY, scale, bodyYaw, 0f, 0f, false);
    }

    /* ---- explicit poses --------------------------------------------------- */

    /** Render an explicit pose with a view rotation (no idle animation). */
    public void renderWithPose(class_332 ctx, int cx, int originY, float scale,
                               DialoguePose pose, float viewYawDeg, float viewPitchDeg) {
        renderWithPose(ctx, cx, originY, scale, pose, viewYawDeg, viewPitchDeg, false);
    }

    /** Render an explicit pose, optionally with a ground grid drawn in the
     *  puppet's own space at its feet, so rotating the puppet reveals how it
     *  stands on the floor. */
    public void renderWithPose(class_332 ctx, int cx, int originY, float scale,
                               DialoguePose pose, float viewYawDeg, float viewPitchDeg,
                               boolean showGround) {
        applyPose(pose);
        drawModel(ctx, cx, originY, scale, pose.bodyYaw, viewYawDeg, viewPitchDeg, showGround);
    }

    /** The default animation for a built-in emotion: idle breathing for
     *  NEUTRAL, otherwise a one-frame snapshot of the hardcoded pose. */
    public DialogueAnimation defaultAnimation(Emotion emo) {
        if (emo == Emotion.NEUTRAL) return DialogueAnimation.breathing();
        return DialogueAnimation.ofPose(snapshot(emo));
    }

    /** The hardcoded pose for an emotion, captured as a pose. */
    public DialoguePose snapshot(Emotion emo) {
        DialoguePose p = new DialoguePose();
        // Called only to write the model's joints at t=0, which read() then copies. At t=0 ANGRY's
        // shaking yaw is sin(0)·3 = 0, while THINKING keeps its fixed 45. The model stays in this
        // pose afterwards.
        p.bodyYaw = hardcodedPose(emo, 0f, false);
        read(p, "head", model.head);
        read(p, "body", model.body);
        read(p, "rightArm", model.rightArm);
        read(p, "rightForearm", model.rightForearm);
        read(p, "leftArm", model.leftArm);
        read(p, "leftForearm", model.leftForearm);
        read(p, "rightLeg", model.rightLeg);
        read(p, "rightShin", model.rightShin);
        read(p, "leftLeg", model.leftLeg);
        read(p, "leftShin", model.leftShin);
        return p;
    }

    private void drawModel(class_332 ctx, int cx, int originY, float scale,
                           float bodyYaw, float viewYawDeg, float viewPitchDeg, boolean showGround) {
        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        /* z 300 when the ground grid is shown, 50 otherwise. */
        ms.method_46416(cx, originY, showGround ? 300f : 50f);
        ms.method_22905(scale, scale, -scale);
        ms.method_22907(class_7833.field_40716.rotationDegrees(bodyYaw + viewYawDeg));
        // The fixed 5° tilt and this yaw-then-tilt order are repeated in jointScreenPos; change
        // both together or the markers drift off the limbs.
        ms.method_22907(class_7833.field_40714.rotationDegrees(5f + viewPitchDeg));

        class_308.method_34742();
        class_4597.class_4598 vcp = class_310.method_1551()
                .method_22940().method_23000();
        class_2960 tex = skin.get();
        if (tex == null) tex = class_2960.method_60656("textures/entity/player/wide/steve.png");
        class_4588 vc = vcp.getBuffer(class_1921.method_23580(tex));
        model.render(ms, vc, FULL_BRIGHT, class_4608.field_21444);
        vcp.method_22993();

        /* Floor grid drawn with the model's own transform, so it tilts with
         * the puppet. */
        if (showGround) {
            drawGroundGrid(ms, vcp);
            vcp.method_22993();
        }

        class_308.method_24211();
        ms.method_22909();
    }

    /** Line grid on the plane y=+1.5, in the model's local space. */
    private static void drawGroundGrid(class_4587 ms, class_4597.class_4598 vcp) {
        var vc = vcp.getBuffer(class_1921.method_23594());
        var entry = ms.method_23760();
        final float y = 1.5f;
        final float ext = 1.0f;   // plane half-extent (model units)
        final int divs = 8;
        // 2·1.0 / 8 = 0.25, giving lines at -1, -0.75 … 1: nine in each direction.
        final float step = (ext * 2f) / divs;
        for (int i = 0; i <= divs; i++) {
            float p = -ext + i * step;
            // i = 4 lands on 0; the tolerance absorbs float rounding so the centre lines still
            // match.
            boolean axis = Math.abs(p) < 1e-4f;
            int c = axis ? 0xC0FFE9A0 : 0x603C7CA0;   // centre lines brighter
            line(vc, entry, p, y, -ext, p, y, ext, c);
            line(vc, entry, -ext, y, p, ext, y, p, c);
        }
    }

    private static void line(class_4588 vc,
                             class_4587.class_4665 entry,
                             float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
        // Alpha is the top byte, e.g. 0xC0 → 192/255 ≈ 0.75.
        float a = ((argb >>> 24) & 0xFF) / 255f, r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float nx = x1 - x0, ny = y1 - y0, nz = z1 - z0;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length segment would divide by zero; with len forced to 1 its normal stays the
        // zero vector.
        if (len < 1e-5f) len = 1f;
        nx /= len; ny /= len; nz /= len;
        vc.method_56824(entry, x0, y0, z0).method_22915(r, g, b, a).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x1, y1, z1).method_22915(r, g, b, a).method_60831(entry, nx, ny, nz);
    }

    /* ---- joint projection -------------------------------------------------- */

    /**
     * Screen position of a joint's centre, projected from the model's own
     * transform chain: the same rotations {@link #drawModel} applies, replayed
     * down the part hierarchy (yaw, pitch, then parent->part transforms and the
     * part's own rotation), then the part centre -> pixels. Feed it the pose
     * the puppet is currently showing. Returns {@code {x, y}}.
     */
    public float[] jointScreenPos(String joint, DialoguePose pose,
                                  float cx, float originY, float scale,
                                  float viewYawDeg, float viewPitchDeg) {
        // Writes the pose into the shared model, since the chain below reads the live part
        // rotations.
        applyPose(pose);
        Matrix4f m = new Matrix4f();
        m.translate(cx, originY, 50f);
        m.scale(scale, scale, -scale);
        m.rotate(class_7833.field_40716.rotationDegrees(pose.bodyYaw + viewYawDeg));
        m.rotate(class_7833.field_40714.rotationDegrees(5f + viewPitchDeg));
        // An unknown joint gets an empty chain and the default centre, so it lands 3/16 below the
        // root rather than failing.
        for (class_630 p : chainFor(joint)) {
            // Pivots are divided by 16, like the centre offsets further down.
            m.translate(p.field_3657 / 16f, p.field_3656 / 16f, p.field_3655 / 16f);
            // Rotations apply in the order third, second, first component, the same order rotXYZ
            // uses. Skipping zero angles only saves work, since a zero rotation is the identity.
            if (p.field_3674 != 0f)  m.rotate(class_7833.field_40718.rotation(p.field_3674));
            if (p.field_3675 != 0f)  m.rotate(class_7833.field_40716.rotation(p.field_3675));
            if (p.field_3654 != 0f)  m.rotate(class_7833.field_40714.rotation(p.field_3654));
        }
        /* The part's origin sits at its pivot (shoulder/hip); add the local
         * pivot-to-centre offset so the marker tracks the drawn limb. */
        float[] c = localCenter(joint);
        m.translate(c[0] / 16f, c[1] / 16f, c[2] / 16f);
        org.joml.Vector4f v = new org.joml.Vector4f(0f, 0f, 0f, 1f);
        m.transform(v);
        return new float[]{v.x, v.y};
    }

    /** The model parts a joint rotates under, body-first (drawModel order). */
    private class_630[] chainFor(String joint) {
        return switch (joint) {
            case "body" -> new class_630[]{model.body};
            case "head" -> new class_630[]{model.body, model.head};
            case "rightArm" -> new class_630[]{model.body, model.rightArm};
            case "rightForearm" -> new class_630[]{model.body, model.rightArm, model.rightForearm};
            case "leftArm" -> new class_630[]{model.body, model.leftArm};
            case "leftForearm" -> new class_630[]{model.body, model.leftArm, model.leftForearm};
            case "rightLeg" -> new class_630[]{model.body, model.rightLeg};
            case "rightShin" -> new class_630[]{model.body, model.rightLeg, model.rightShin};
            case "leftLeg" -> new class_630[]{model.body, model.leftLeg};
            case "leftShin" -> new class_630[]{model.body, model.leftLeg, model.leftShin};
            default -> new class_630[0];
        };
    }

    /** Local-space pivot-to-centre offset (model units) for a joint. */
    private static float[] localCenter(String joint) {
        return switch (joint) {
            case "head" -> new float[]{0f, -4f, 0f};
            case "body" -> new float[]{0f, 6f, 0f};
            case "rightArm" -> new float[]{-1f, 2f, 0f};
            case "rightForearm" -> new float[]{-1f, 3f, 0f};
            case "leftArm" -> new float[]{1f, 2f, 0f};
            case "leftForearm" -> new float[]{1f, 3f, 0f};
            // Legs, shins and unknown joints share this offset.
            default -> new float[]{0f, 3f, 0f};
        };
    }

    /* ---- pose <-> model -------------------------------------------------- */

    private void applyPose(DialoguePose pose) {
        set(model.head, pose.joint("head"));
        set(model.body, pose.joint("body"));
        set(model.rightArm, pose.joint("rightArm"));
        set(model.rightForearm, pose.joint("rightForearm"));
        set(model.leftArm, pose.joint("leftArm"));
        set(model.leftForearm, pose.joint("leftForearm"));
        set(model.rightLeg, pose.joint("rightLeg"));
        set(model.rightShin, pose.joint("rightShin"));
        set(model.leftLeg, pose.joint("leftLeg"));
        set(model.leftShin, pose.joint("leftShin"));
    }

    private static void set(class_630 p, float[] v) {
        // Component order must match read() so that snapshot and applyPose round-trip.
        p.field_3654 = v[0]; p.field_3675 = v[1]; p.field_3674 = v[2];
    }

    private static void read(DialoguePose pose, String name, class_630 p) {
        pose.joints.put(name, new float[]{p.field_3654, p.field_3675, p.field_3674});
    }

    private static void zero(class_630 p) { p.field_3654 = 0f; p.field_3675 = 0f; p.field_3674 = 0f; }

    /** Reset all joints to rest and set a simple emotional idle. Returns bodyYaw. */
    private float hardcodedPose(Emotion emo, float t, boolean talking) {
        zero(model.head); zero(model.body);
        // At rest the arms splay by mirrored amounts (+0.08 right, -0.08 left).
        zero(model.rightArm); model.rightArm.field_3674 = 0.08f; zero(model.rightForearm);
        zero(model.leftArm);  model.leftArm.field_3674 = -0.08f; zero(model.leftForearm);
        zero(model.rightLeg); zero(model.rightShin);
        zero(model.leftLeg);  zero(model.leftShin);

        float bodyYaw = 0f;
        float pitch = 0f;
        switch (emo) {
            case HAPPY -> {
                pitch = (float) Math.sin(t * 4f) * 0.06f;
                model.rightArm.field_3674 = 0.28f; model.leftArm.field_3674 = -0.28f;
            }
            case SAD -> {
                pitch = 0.42f;
                model.rightArm.field_3674 = 0.03f; model.leftArm.field_3674 = -0.03f;
                model.rightForearm.field_3654 = -0.15f; model.leftForearm.field_3654 = -0.15f;
            }
            case ANGRY -> {
                // bodyYaw is in degrees (drawModel uses rotationDegrees): a ±3° shake at about 4.5
                // Hz (28 / 2π).
                bodyYaw = (float) Math.sin(t * 28f) * 3f;
                pitch = -0.08f;
                model.rightArm.field_3654 = -0.35f; model.leftArm.field_3654 = -0.35f;
                model.rightArm.field_3674 = 0.30f; model.leftArm.field_3674 = -0.30f;
                model.rightForearm.field_3654 = -0.40f; model.leftForearm.field_3654 = -0.40f;
            }
            case SURPRISED -> {
                pitch = -0.28f;
                model.rightArm.field_3654 = -0.50f; model.leftArm.field_3654 = -0.50f;
                model.rightArm.field_3674 = 0.55f; model.leftArm.field_3674 = -0.55f;
            }
            case THINKING -> {
                bodyYaw = 45f;
                pitch = -0.30f;                              // a touch of chin-up
                model.leftArm.field_3654 = -1.35f;           // bring the left hand up
                model.leftArm.field_3674 = 0.30f;            // fold it in toward the head
                model.leftForearm.field_3654 = -1.85f;       // deep bend → fist at the chin
                model.rightArm.field_3654 = -0.55f;          // right arm lifted (relaxed)
                model.rightArm.field_3674 = -0.30f;          // tucked in
                model.rightForearm.field_3654 = -1.30f;      // mid elbow bend
            }
            // NEUTRAL and any other emotion land here: slow breathing with a period of 2π/0.8 ≈
            // 7.9 s.
            default -> { float b = (float) Math.sin(t * 0.8); model.body.field_3654 = b * 0.03f; pitch = b * 0.025f; }
        }
        // The same talk wobble as the playback paths.
        if (talking) pitch += (float) Math.sin(t * 16f) * 0.06f;
        // The head is set last, after the switch, so the emotion's pitch and the wobble are not
        // lost to the reset above.
        model.head.field_3654 = pitch;
        model.head.field_3675 = 0f;
        return bodyYaw;
    }

    /* ---- grounding -------------------------------------------------------- */

    /**
     * Vertical offset that puts this pose's anchor ("feet", "hips", or
     * otherwise the lower of both) on the ground line at y=24. Returns 0 for
     * a null pose or anchor, an empty anchor, or "off". Reads the same stored
     * rotations {@link #applyPose} writes; pure math, no rendering.
     */
    public static float groundOffsetPx(DialoguePose pose, String anchor) {
        if (pose == null || anchor == null) return 0f;
        // Anchors are matched trimmed and case-insensitive, so " Feet " counts as "feet".
        String a = anchor.trim().toLowerCase();
        if (a.isEmpty() || a.equals("off")) return 0f;
        float feet = switch (a) {
            case "hips" -> hipLineY(pose);
            case "feet" -> footTipY(pose);
            // Here y grows downward, so max picks the lower point. Standing at rest gives feet
            // 12+6+6 = 24 and hips 12, so feet win and the offset is 0.
            default -> Math.max(footTipY(pose), hipLineY(pose));
        };
        // Positive moves the puppet down, e.g. feet at 20 → +4.
        return 24f - feet;   // ground line at y=24
    }

    /** Foot y for one leg, relative to the body pivot. */
    private static float legFootY(DialoguePose p, float side, String legJoint, String shinJoint) {
        Matrix4f m = new Matrix4f();
        rotXYZ(m, p.joint("body"));
        // The hip sits 12 below the body pivot and 1.9 to the side; thigh and shin are 6 each.
        m.translate(side, 12f, 0f);
        rotXYZ(m, p.joint(legJoint));
        m.translate(0f, 6f, 0f);
        rotXYZ(m, p.joint(shinJoint));
        org.joml.Vector4f v = new org.joml.Vector4f(0f, 6f, 0f, 1f);
        m.transform(v);
        return v.y;
    }

    /** Lowest point under the feet — the feet anchor: feet meet ground. */
    private static float footTipY(DialoguePose p) {
        // The lower foot touches the ground, so a raised leg does not lift the puppet.
        return Math.max(
                legFootY(p, -1.9f, "rightLeg", "rightShin"),
                legFootY(p, +1.9f, "leftLeg", "leftShin"));
    }

    /** Hip line — the hips anchor: pelvis meets ground when sitting. */
    private static float hipLineY(DialoguePose p) {
        Matrix4f m = new Matrix4f();
        rotXYZ(m, p.joint("body"));
        org.joml.Vector4f v = new org.joml.Vector4f(0f, 12f, 0f, 1f);
        m.transform(v);
        return v.y;
    }

    private static void rotXYZ(Matrix4f m, float[] r) {
        // Must match the rotation order in jointScreenPos, or the computed ground offset disagrees
        // with what is drawn.
        if (r[2] != 0f) m.rotate(class_7833.field_40718.rotation(r[2]));
        if (r[1] != 0f) m.rotate(class_7833.field_40716.rotation(r[1]));
        if (r[0] != 0f) m.rotate(class_7833.field_40714.rotation(r[0]));
    }

}
