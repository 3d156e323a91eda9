package cody.bgplus.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Closes, on the server, containers that the mod read in the background and never showed.
 * A plain request waits one client tick so the container's contents arrive first; an urgent
 * one closes at once. While a close is pending, background commands hold off.
 */
@Environment(EnvType.CLIENT)
public final class SilentReadCloser {
    /** Container id -> ticks left before its close is sent. */
    private static final Map<Integer, Integer> pending = new LinkedHashMap<>();

    private SilentReadCloser() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SilentReadCloser::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            synchronized (pending) { pending.clear(); }
        });
    }

    public static void requestClose(int containerId) {
        synchronized (pending) { pending.put(containerId, 1); }
    }

    public static void requestCloseUrgent(int containerId) {
        synchronized (pending) { pending.remove(containerId); }
        send(class_310.method_1551(), containerId);
    }

    public static boolean hasPendingClose() {
        synchronized (pending) { return !pending.isEmpty(); }
    }

    private static void tick(class_310 client) {
        int[] due;
        synchronized (pending) {
            pending.replaceAll((id, ticks) -> ticks - 1);
            due = pending.entrySet().stream().filter(e -> e.getValue() <= 0).mapToInt(Map.Entry::getKey).toArray();
            for (int id : due) pending.remove(id);
        }
        for (int id : due) send(client, id);
    }

    private static void send(class_310 client, int containerId) {
        class_634 handler = client.method_1562();
        if (handler != null) handler.method_52787(new class_2815(containerId));
    }
}
