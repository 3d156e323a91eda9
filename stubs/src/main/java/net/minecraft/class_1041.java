// Stand-in for Minecraft's class_1041 (the game window): its GUI-scaled size.
package net.minecraft;

public class class_1041 {
    public int scaledWidth = 427;
    public int scaledHeight = 240;

    /** The native window handle. */
    public long method_4490() { return 1L; }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }
}
