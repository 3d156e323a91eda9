// Stand-in for Minecraft's class_2281 (chest block): its type property and facing.
package net.minecraft;

public class class_2281 extends class_2248 {
    public static final class_2769<class_2745> field_10770 = new class_2769<>("type");
    public static final class_2769<class_2350> FACING = new class_2769<>("facing");

    public class_2281(String id) {
        super(id, false);
    }

    /** The side a double chest's other half lies on. */
    public static class_2350 method_9758(class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        boolean left = state.method_11654(field_10770) == class_2745.field_12574;
        return switch (facing) {
            case field_11043 -> left ? class_2350.field_11034 : class_2350.field_11039;
            case field_11035 -> left ? class_2350.field_11039 : class_2350.field_11034;
            case field_11039 -> left ? class_2350.field_11043 : class_2350.field_11035;
            default -> left ? class_2350.field_11035 : class_2350.field_11043;
        };
    }
}
