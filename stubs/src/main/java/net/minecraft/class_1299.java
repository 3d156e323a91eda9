// Stand-in for Minecraft's class_1299 (an entity type): its id.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    private final class_2960 id;

    public class_1299(class_2960 id) { this.id = id; }

    /** The id of an entity type. */
    public static class_2960 method_5890(class_1299<?> type) { return type.id; }
}
