// Stand-in for Minecraft's class_3675 (raw keyboard input): which key codes are held, as the host sets them.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    /** GLFW key codes held now. */
    public static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    private class_3675() {}

    public static boolean method_15987(long window, int code) {
        return pressedKeys.contains(code);
    }
}
