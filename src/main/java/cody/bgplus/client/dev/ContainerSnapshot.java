package cody.bgplus.client.dev;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Dev tools: keeps a copy of the last container window the player had open (its title and the
 * container's own slots, the player's inventory left out), noted every tick while one is open so
 * {@code /bgdev inspect container} can show it after it closed.
 */
@Environment(EnvType.CLIENT)
public final class ContainerSnapshot {
    private ContainerSnapshot() {}

    /** A window as last seen: title, slot count and a copy of each container slot's stack. */
    public record Snapshot(String title, String screenClass, List<class_1799> slots, long timeMs) {}

    private static volatile Snapshot last;

    public static void note(class_310 mc) {
        if (!(mc.field_1755 instanceof class_465<?> screen) || mc.field_1724 == null) return;
        List<class_1799> slots = new ArrayList<>();
        for (var slot : screen.method_17577().field_7761) {
            if (slot.field_7871 == mc.field_1724.method_31548()) continue;   // the player's own inventory
            slots.add(slot.method_7677().method_7972());
        }
        last = new Snapshot(screen.method_25440().getString(), screen.getClass().getSimpleName(), slots, System.currentTimeMillis());
    }

    /** The last window seen, or null. */
    public static Snapshot last() { return last; }
}
