// Stand-in for Minecraft's class_758 (fog): terrain fog runs from 90% of the view distance to its end.
package net.minecraft;

import org.joml.Vector4f;

public class class_758 {
    public static class_9958 method_3211(class_4184 camera, class_4596 fogType, Vector4f color, float viewDistance, boolean thickFog, float tickDelta) {
        float start = fogType == class_4596.field_20945 ? 0f : viewDistance * 0.9f;
        return new class_9958(start, viewDistance, class_6854.field_36351, color.x, color.y, color.z, color.w);
    }

    public enum class_4596 {
        field_20945, field_20946
    }
}
