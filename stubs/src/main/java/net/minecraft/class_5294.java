// Stand-in for Minecraft's class_5294 (a dimension's sky effects): the overworld, nether and end kinds.
package net.minecraft;

public abstract class class_5294 {
    public static class class_5297 extends class_5294 {
    }

    public static class class_5296 extends class_5294 {
    }

    public static class class_5295 extends class_5294 {
    }
}
