// Stand-in for Fabric API's ScreenEvents: AFTER_INIT fires after a screen's init; each screen has its own after-render and after-tick events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    private static final Map<class_437, Event<AfterRender>> RENDER = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterTick>> TICK = new WeakHashMap<>();

    public static synchronized Event<AfterRender> afterRender(class_437 screen) {
        return RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, ctx, mx, my, delta) -> {
            for (AfterRender l : listeners) l.afterRender(scr, ctx, mx, my, delta);
        }));
    }

    public static synchronized Event<AfterTick> afterTick(class_437 screen) {
        return TICK.computeIfAbsent(screen, s -> new Event<>(listeners -> scr -> {
            for (AfterTick l : listeners) l.afterTick(scr);
        }));
    }

    /** Forgets a screen's events when it is set up again, as a fresh init gives it new ones. */
    public static synchronized void clear(class_437 screen) {
        RENDER.remove(screen);
        TICK.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(class_437 screen);
    }
}
