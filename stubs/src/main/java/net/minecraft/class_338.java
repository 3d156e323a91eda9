// Stand-in for Minecraft's class_338 (the chat box): draws nothing here.
package net.minecraft;

public class class_338 {
    /** Draws the chat box (nothing to draw in the stand-in). */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {}
}
