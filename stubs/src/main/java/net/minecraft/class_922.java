// Stand-in for Minecraft's class_922 (the player renderer).
package net.minecraft;

public class class_922 extends class_897<class_742, class_10055> {
    /**
     * Draws nothing, unlike Minecraft's name-tag drawing.
     */
    @Override
    protected void method_3926(class_10055 state, class_2561 text, class_4587 matrices, class_4597 buffers, int light) {
    }

    public void method_3936(class_10017 state, class_4587 matrices, class_4597 buffers, int light) {
    }
}
