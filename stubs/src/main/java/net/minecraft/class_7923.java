// Stand-in for Minecraft's class_7923 (the built-in registries).
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_1792::new);
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_2246::vanilla);
}
