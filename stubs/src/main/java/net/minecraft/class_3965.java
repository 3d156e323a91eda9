// Stand-in for Minecraft's class_3965 (a crosshair hit on a block): the block's position.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 pos;

    public class_3965(class_2338 pos) {
        this.pos = pos;
    }

    /** A hit at a point on one face of the block. */
    public class_3965(class_243 point, class_2350 side, class_2338 pos, boolean insideBlock) {
        this.pos = pos;
    }

    public class_2338 method_17777() { return pos; }
}
