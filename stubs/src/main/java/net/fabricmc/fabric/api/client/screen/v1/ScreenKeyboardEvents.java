// Stand-in for Fabric API's ScreenKeyboardEvents: per screen, whether a key press may reach it, and after it did.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    private static final Map<class_437, Event<AllowKeyPress>> ALLOW = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterKeyPress>> AFTER = new WeakHashMap<>();

    public static synchronized Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return ALLOW.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, key, scancode, mods) -> {
            for (AllowKeyPress l : listeners) if (!l.allowKeyPress(scr, key, scancode, mods)) return false;
            return true;
        }));
    }

    public static synchronized Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return AFTER.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, key, scancode, mods) -> {
            for (AfterKeyPress l : listeners) l.afterKeyPress(scr, key, scancode, mods);
        }));
    }

    /**
     * Fabric API has no such method; it renews a screen's events at each init, while these last
     * until cleared or the screen is garbage-collected.
     */
    public static synchronized void clear(class_437 screen) {
        ALLOW.remove(screen);
        AFTER.remove(screen);
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }
}
