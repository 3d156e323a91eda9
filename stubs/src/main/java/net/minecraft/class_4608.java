// Stand-in for Minecraft's class_4608 (the overlay texture): the default overlay coordinates.
package net.minecraft;

public final class class_4608 {
    private class_4608() {}
    public static final int field_21444 = 10 << 16;
}
