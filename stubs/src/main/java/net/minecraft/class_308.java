// Stand-in for Minecraft's class_308 (GUI lighting): switching it on and off does nothing here.
package net.minecraft;

public final class class_308 {
    private class_308() {}
    public static void method_34742() {}
    public static void method_24211() {}
}
