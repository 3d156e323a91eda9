// Stand-in for Minecraft's class_1041 (the game window): its GUI-scaled size.
package net.minecraft;

public class class_1041 {
    public int scaledWidth = 427;
    public int scaledHeight = 240;

    /** The native window handle (the host opens a GLFW window and sets it). */
    public long handle = 1L;

    public long method_4490() { return handle; }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }

    /** Framebuffer size in pixels and the GUI scale. */
    public int framebufferWidth = 854, framebufferHeight = 480;
    public double scaleFactor = 2.0;

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    public double method_4495() { return scaleFactor; }

    /** The largest GUI scale that fits (guiScale 0 = auto). */
    public int method_4476(int guiScale, boolean forceUnicode) {
        int s = 1;
        while ((guiScale == 0 || s < guiScale) && s < framebufferWidth && framebufferWidth / (s + 1) >= 320 && framebufferHeight / (s + 1) >= 240) s++;
        return s;
    }

    /** Sets the GUI scale; the scaled size follows. */
    public void method_15997(double scale) {
        scaleFactor = scale;
        scaledWidth = (int) Math.ceil(framebufferWidth / scale);
        scaledHeight = (int) Math.ceil(framebufferHeight / scale);
    }
}
