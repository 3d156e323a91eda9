// Stand-in for Minecraft's class_3675 (raw keyboard input): which key codes are held, as the host sets them, and the key types.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    /** GLFW key codes held now. */
    public static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    /** No key. */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    private class_3675() {}

    public static boolean method_15987(long window, int code) {
        return pressedKeys.contains(code);
    }

    /** A key's type: keyboard key, scan code or mouse button. */
    public enum class_307 { field_1668, field_1671, field_1672 }

    /** One key: its type and code. */
    public record class_306(class_307 type, int code) {
        public int method_1444() { return code; }

        public class_307 method_1442() { return type; }
    }
}
