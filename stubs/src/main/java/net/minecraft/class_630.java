// Stand-in for Minecraft's class_630 (a model part): pivot, rotation, boxes and child parts.
package net.minecraft;

import java.util.List;
import java.util.Map;

public final class class_630 {
    public float field_3657, field_3656, field_3655;
    public float field_3654, field_3675, field_3674;
    public boolean field_3665 = true;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = children;
    }

    public class_630 method_32086(String name) {
        class_630 c = children.get(name);
        if (c == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return c;
    }

    public void method_2851(float x, float y, float z) { field_3657 = x; field_3656 = y; field_3655 = z; }

    /** Moves to the pivot and turns by the part's rotation (z, y, x). */
    public void method_22703(class_4587 ms) {
        ms.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3674 != 0f) ms.method_22907(class_7833.field_40718.rotation(field_3674));
        if (field_3675 != 0f) ms.method_22907(class_7833.field_40716.rotation(field_3675));
        if (field_3654 != 0f) ms.method_22907(class_7833.field_40714.rotation(field_3654));
    }

    /** Renders the boxes (four corners of each face) and then the children. */
    public void method_22699(class_4587 ms, class_4588 vc, int light, int overlay) {
        if (!field_3665) return;
        ms.method_22903();
        method_22703(ms);
        class_4587.class_4665 e = ms.method_23760();
        // Each box gives 24 vertices at its lower corner, with only light and overlay, unlike
        // Minecraft, which emits each face's own corners, colour, texture and normal.
        for (class_628 c : cuboids)
            for (int i = 0; i < 6 * 4; i++) vc.method_56824(e, c.field_3645, c.field_3644, c.field_3643).method_60803(light).method_22922(overlay);
        for (class_630 child : children.values()) child.method_22699(ms, vc, light, overlay);
        ms.method_22909();
    }

    /** Stand-in for a box of a model part. */
    public static final class class_628 {
        public final float field_3645, field_3644, field_3643, field_3648, field_3647, field_3646;
        /**
         * u, v, mirror, texture size and sides are ignored; Minecraft builds the faces from them.
         */
        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight,
                         java.util.Set<class_2350> sides) {
            field_3645 = x - extraX; field_3644 = y - extraY; field_3643 = z - extraZ;
            field_3648 = x + sizeX + extraX; field_3647 = y + sizeY + extraY; field_3646 = z + sizeZ + extraZ;
        }
    }
}
