// Stand-in for Minecraft's class_310 (the game client): the singleton that holds the player, world, screen, options and managers.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    /** The player, or null when not in a world. */
    public class_746 field_1724;
    /** The world, or null when not in a world. */
    public class_638 field_1687;
    /** The open screen, or null. */
    public class_437 field_1755;
    /** What the crosshair targets, or null. */
    public class_239 field_1765;
    public class_636 field_1761;
    public final class_327 field_1772 = new class_327();
    public class_315 field_1690 = new class_315();
    public class_329 field_1705 = new class_329();
    /** The keyboard (holds the clipboard). */
    public final class_309 field_1774 = new class_309();

    /** The server the client is connected to (set by the host), or null. */
    public class_642 serverEntry;
    /** True in singleplayer (an integrated server). */
    public boolean integratedServer;

    /** The signed-in account (the host sets it from its run settings). */
    public class_320 session = new class_320(System.getProperty("bgplus.account", "Player"));
    private final class_1041 window = new class_1041();
    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread clientThread = Thread.currentThread();

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** Shows a screen (null closes the open one); the new screen's init runs. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Whether the game window has the focus (false while tabbed out). */
    public boolean windowFocused = true;

    public boolean method_1569() {
        return windowFocused;
    }

    /** The integrated server in single player; null on a remote server. */
    public class_1132 server;

    public class_1132 method_1576() { return server; }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1496() {
        return integratedServer;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** The network handler while connected, else null. */
    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    private final class_1071 skinProvider = new class_1071();

    public class_1071 method_1582() { return skinProvider; }

    /** Re-fits the open screen to the window's scaled size. */
    public void method_15993() {
        window.method_15997(window.method_4476(field_1690.field_1868.method_41753(), field_1690.method_42437().method_41753()));
        if (field_1755 != null) field_1755.method_25423(this, method_22683().method_4486(), method_22683().method_4502());
    }

    private final class_3283 resourcePacks = new class_3283();

    public class_3283 method_1520() { return resourcePacks; }

    /** Reloads resources from the selected packs: every client reload listener runs against them. */
    public java.util.concurrent.CompletableFuture<Void> method_1521() {
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(class_3264.field_14188)
                .reload(new SelectedPacksResourceManager(java.util.List.copyOf(resourcePacks.selected)));
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    private final class_4599 buffers = new class_4599();

    public class_4599 method_22940() { return buffers; }

    public class_1144 method_1483() {
        return soundManager;
    }

    private final class_1060 textureManager = new class_1060();

    public class_1060 method_1531() { return textureManager; }

    /** True on the client (render) thread. */
    public boolean method_18854() {
        return Thread.currentThread() == clientThread;
    }

    /** Runs the task now on the client thread, else queues it for the next {@link #runTasks()}. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /** One client tick: the open screen ticks, then the key bindings are handled (the chat key opens the chat screen), then the end-of-tick listeners run, then queued tasks. */
    public void tick() {
        if (field_1724 != null && field_1724.respawnDue) {   // the server's answer to a respawn request
            field_1724.respawnDue = false;
            field_1724.health = 20f;
        }
        if (field_1755 != null) {
            class_437 screen = field_1755;
            screen.method_25393();
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterTick(screen).invoker().afterTick(screen);
        }
        if (field_1724 != null) while (field_1690.field_1890.method_1436()) method_1507(new class_408(""));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        runTasks();
    }

    /** Runs the queued tasks on the calling thread, which becomes the client thread. */
    public void runTasks() {
        clientThread = Thread.currentThread();
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
