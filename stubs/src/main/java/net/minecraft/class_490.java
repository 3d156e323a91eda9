// Stand-in for Minecraft's class_490 (the inventory screen): its entity-preview draw only holds what it was asked to draw.
package net.minecraft;

public class class_490 {
    /** The last entity drawn as a preview. */
    public static class_1309 lastDrawn;

    public static void method_2486(class_332 ctx, int x1, int y1, int x2, int y2, int size, float f,
                                   float mouseX, float mouseY, class_1309 entity) {
        lastDrawn = entity;
    }
}
