package cody.bgplus.client.emote;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.BendyPlayerModel;
import cody.bgplus.client.dialogue.DialoguePose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_3288;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

/**
 * Renders a player's skin driven by an emote pose, using a BendyPlayerModel
 * with a slim or wide variant to match the skin.
 */
@Environment(EnvType.CLIENT)
public final class EmoteRenderer {
    private EmoteRenderer() {}

    /**
     * Models are created lazily, one per arm width, and shared by every emoting player. apply must
     * therefore set every joint on each render.
     */
    private static BendyPlayerModel slimModel;
    private static BendyPlayerModel wideModel;

    private static BendyPlayerModel model(boolean slim) {
        if (slim) {
            if (slimModel == null) slimModel = new BendyPlayerModel(true);
            return slimModel;
        }
        if (wideModel == null) wideModel = new BendyPlayerModel(false);
        return wideModel;
    }

    /** Draw the emoting player's skin with the sampled emote pose. */
    public static void render(class_10055 state, DialoguePose pose, float groundOffsetPx,
                              class_4587 poseStack, class_4597 buffer, int light) {
        class_8685 skin = state.field_53520;
        if (skin == null) return;
        // Returning here is safe because nothing has been pushed on the pose stack yet.
        if (skin.comp_1626() == null) return;
        // The slim model is used only when comp_1629 equals class_7920.field_41122.
        boolean slim = skin.comp_1629() == class_8685.class_7920.field_41122;
        BendyPlayerModel m = model(slim);
        apply(m, pose);

        // Balanced by the pop at the end. Every path after this point must reach it.
        poseStack.method_22903();
        // Face the body by its yaw only (plus the pose's own body turn), then
        // flip X/Y so the pose geometry maps into entity space.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f - state.field_53446));
        if (pose.bodyYaw != 0f) poseStack.method_22907(class_7833.field_40716.rotationDegrees(pose.bodyYaw));
        // The negative scale flips X and Y together.
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        // A non-positive field_53453 falls back to 1, which gives s = 0.9375.
        float s = 0.9375f * (state.field_53453 <= 0f ? 1f : state.field_53453);
        poseStack.method_22905(s, s, s);
        // The offset converts pixels to units: 0 px gives -1.501 and 8 px gives -1.001.
        poseStack.method_46416(0.0f, -1.501f + groundOffsetPx / 16.0f, 0.0f);

        class_4588 vc = buffer.getBuffer(class_1921.method_23580(skin.comp_1626()));
        m.render(poseStack, vc, light, class_4608.field_21444);

        // Eye quads on the emoting player, only when a "fresh moves" resource
        // pack is selected.
        if (ModConfig.get().emoteResourcePackEyes && eyePackActive()) {
            drawEyes(m, poseStack, vc, light);
        }

        poseStack.method_22909();
    }


    // Head-eye pixel boxes (x, y, z, w, h, u0, v0, u1, v1), placed just in
    // front of the face.
    private static final float[][] EYES = {
            {2.5f,-6.5f,-4.03f,1f,1f, 4f,7f,5f,8f},
            {1.5f,-6.5f,-4.07f,1f,1f, 5f,7f,6f,8f},
            {-2.5f,-6.5f,-4.03f,1f,1f, 7f,7f,8f,8f},
            {-1.5f,-6.5f,-4.07f,1f,1f, 6f,7f,7f,8f}};

    // Small trimming nudges applied to every eye quad's y and z.
    private static final float EYE_Y_NUDGE = 0.0f;
    private static final float EYE_Z_NUDGE = -0.05f;

    // Cached (every 3 seconds) check for a selected "fresh moves" resource pack.
    private static long lastPackCheck = 0L;
    private static boolean packActive = false;
    /**
     * The result is cached for 3000 ms, so a pack change appears within 3 seconds. The first call
     * always checks because lastPackCheck starts at 0.
     */
    private static boolean eyePackActive() {
        long now = System.currentTimeMillis();
        if (now - lastPackCheck < 3000L) return packActive;
        lastPackCheck = now;
        boolean found = false;
        try {
            for (class_3288 pack : class_310.method_1551().method_1520().method_14444()) {
                // The match ignores case and accepts three spellings anywhere in the pack id.
                String id = pack.method_14463().toLowerCase();
                if (id.contains("fresh moves") || id.contains("fresh_moves") || id.contains("freshmoves")) { found = true; break; }
            }
        } catch (Throwable ignored) {}
        packActive = found;
        return packActive;
    }

    // Draw the four head-eye boxes as flat front-facing quads attached to the head.
    private static void drawEyes(BendyPlayerModel model, class_4587 poseStack, class_4588 vc, int light) {
        poseStack.method_22903();
        // The body transform is applied before the head, so the eyes follow both rotations.
        model.body.method_22703(poseStack);
        model.head.method_22703(poseStack);
        class_4587.class_4665 pose = poseStack.method_23760();
        for (float[] e : EYES) eyeQuad(pose, vc, light, e);
        poseStack.method_22909();
    }

    private static void eyeQuad(class_4587.class_4665 pose, class_4588 vc, int light, float[] e) {
        float cx = e[0], cy = e[1] + EYE_Y_NUDGE, z = e[2] + EYE_Z_NUDGE, w = e[3], h = e[4];
        // Pixels become units by dividing by 16. For example, cx 2.5 and w 1 give x0 0.125 and x1
        // 0.1875.
        float x0 = (cx - w / 2f) / 16f, x1 = (cx + w / 2f) / 16f;
        float y0 = (cy - h / 2f) / 16f, y1 = (cy + h / 2f) / 16f;
        float zz = z / 16f;
        // UVs are divided by a 64-pixel texture size, so 4 becomes 0.0625.
        float u0 = e[5] / 64f, v0 = e[6] / 64f, u1 = e[7] / 64f, v1 = e[8] / 64f;
        // one winding of the quad
        vertex(vc, pose, x1, y0, zz, u1, v0, light);
        vertex(vc, pose, x0, y0, zz, u0, v0, light);
        vertex(vc, pose, x0, y1, zz, u0, v1, light);
        vertex(vc, pose, x1, y1, zz, u1, v1, light);
        // same quad, reversed winding, so it shows from both sides
        vertex(vc, pose, x1, y1, zz, u1, v1, light);
        vertex(vc, pose, x0, y1, zz, u0, v1, light);
        vertex(vc, pose, x0, y0, zz, u0, v0, light);
        vertex(vc, pose, x1, y0, zz, u1, v0, light);
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 pose, float x, float y, float z,
                               float u, float v, int light) {
        // Both windings use the same fixed normal (0, 0, -1).
        vc.method_56824(pose, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(pose, 0f, 0f, -1f);
    }

    private static void apply(BendyPlayerModel m, DialoguePose pose) {
        set(m.head, pose.joint("head"));
        set(m.body, pose.joint("body"));
        set(m.rightArm, pose.joint("rightArm"));
        set(m.rightForearm, pose.joint("rightForearm"));
        set(m.leftArm, pose.joint("leftArm"));
        set(m.leftForearm, pose.joint("leftForearm"));
        set(m.rightLeg, pose.joint("rightLeg"));
        set(m.rightShin, pose.joint("rightShin"));
        set(m.leftLeg, pose.joint("leftLeg"));
        set(m.leftShin, pose.joint("leftShin"));
    }

    /**
     * r needs at least three entries, and indices 0 to 2 map to field_3654, field_3675 and
     * field_3674.
     */
    private static void set(class_630 part, float[] r) {
        part.field_3654 = r[0];
        part.field_3675 = r[1];
        part.field_3674 = r[2];
    }
}
