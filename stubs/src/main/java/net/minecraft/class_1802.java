// Stand-in for Minecraft's class_1802 (vanilla items): the items the mod names.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8871 = item("minecraft:stick");
    public static final class_1792 field_8397 = item("minecraft:gold_nugget");

    private class_1802() {}

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_60654(id)).get();
    }
}
