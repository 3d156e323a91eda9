package cody.bgplus.client.dialogue;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

/**
 * A player model on a 64×64 skin whose arms bend at the elbow and legs at the knee. The body is
 * the root; head, arms and legs hang under it; each forearm hangs under its arm and each shin under
 * its leg. The hips sit 12 px below the body pivot, ±1.9 px to the side; thigh and shin are 6 px
 * each, so the feet rest at y=24 when nothing is turned.
 */
@Environment(EnvType.CLIENT)
public final class BendyPlayerModel {
    public final class_630 head, body;
    public final class_630 rightArm, rightForearm, leftArm, leftForearm;
    public final class_630 rightLeg, rightShin, leftLeg, leftShin;

    public BendyPlayerModel(boolean slim) {
        float aw = slim ? 3f : 4f;
        head = part(Map.of(), 0f, 0f, 0f,
                box(0, 0, -4, -8, -4, 8, 8, 8, 0f), box(32, 0, -4, -8, -4, 8, 8, 8, 0.5f));
        rightForearm = part(Map.of(), 0f, 4f, 0f,
                box(40, 22, -aw + 1, 0, -2, aw, 6, 4, 0f), box(40, 38, -aw + 1, 0, -2, aw, 6, 4, 0.25f));
        rightArm = part(Map.of("forearm", rightForearm), -5f, slim ? 2.5f : 2f, 0f,
                box(40, 16, -aw + 1, -2, -2, aw, 6, 4, 0f), box(40, 32, -aw + 1, -2, -2, aw, 6, 4, 0.25f));
        leftForearm = part(Map.of(), 0f, 4f, 0f,
                box(32, 54, -1, 0, -2, aw, 6, 4, 0f), box(48, 54, -1, 0, -2, aw, 6, 4, 0.25f));
        leftArm = part(Map.of("forearm", leftForearm), 5f, slim ? 2.5f : 2f, 0f,
                box(32, 48, -1, -2, -2, aw, 6, 4, 0f), box(48, 48, -1, -2, -2, aw, 6, 4, 0.25f));
        rightShin = part(Map.of(), 0f, 6f, 0f,
                box(0, 22, -2, 0, -2, 4, 6, 4, 0f), box(0, 38, -2, 0, -2, 4, 6, 4, 0.25f));
        rightLeg = part(Map.of("shin", rightShin), -1.9f, 12f, 0f,
                box(0, 16, -2, 0, -2, 4, 6, 4, 0f), box(0, 32, -2, 0, -2, 4, 6, 4, 0.25f));
        leftShin = part(Map.of(), 0f, 6f, 0f,
                box(16, 54, -2, 0, -2, 4, 6, 4, 0f), box(0, 54, -2, 0, -2, 4, 6, 4, 0.25f));
        leftLeg = part(Map.of("shin", leftShin), 1.9f, 12f, 0f,
                box(16, 48, -2, 0, -2, 4, 6, 4, 0f), box(0, 48, -2, 0, -2, 4, 6, 4, 0.25f));
        Map<String, class_630> kids = new LinkedHashMap<>();
        kids.put("head", head);
        kids.put("right_arm", rightArm);
        kids.put("left_arm", leftArm);
        kids.put("right_leg", rightLeg);
        kids.put("left_leg", leftLeg);
        body = part(kids, 0f, 0f, 0f,
                box(16, 16, -4, 0, -2, 8, 12, 4, 0f), box(16, 32, -4, 0, -2, 8, 12, 4, 0.25f));
    }

    private static class_630 part(Map<String, class_630> children, float px, float py, float pz, class_630.class_628... boxes) {
        class_630 p = new class_630(List.of(boxes), new LinkedHashMap<>(children));
        p.method_2851(px, py, pz);
        return p;
    }

    /** A skin box (with its outer-layer twin when {@code grow} > 0). */
    private static class_630.class_628 box(int u, int v, float x, float y, float z, float w, float h, float d, float grow) {
        return new class_630.class_628(u, v, x, y, z, w, h, d, grow, grow, grow, false, 64f, 64f,
                EnumSet.allOf(class_2350.class));
    }

    /** Draw the whole model (body first, every part under it). */
    public void render(class_4587 ms, class_4588 vc, int light, int overlay) {
        body.method_22699(ms, vc, light, overlay);
    }
}
