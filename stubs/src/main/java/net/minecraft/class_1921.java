// Stand-in for Minecraft's class_1921 (a render layer): names the texture it draws.
package net.minecraft;

public record class_1921(class_2960 texture) {
    /** The GUI textured layer for a texture. */
    public static class_1921 method_62277(class_2960 texture) { return new class_1921(texture); }

    /** The translucent entity layer for a texture. */
    public static class_1921 method_23580(class_2960 texture) { return new class_1921(texture); }

    /** The lines layer. */
    public static class_1921 method_23594() { return new class_1921(null); }
}
