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
    public class_636 field_1761;
    public final class_327 field_1772 = new class_327();
    public class_315 field_1690 = new class_315();

    /** The server the client is connected to (set by the host), or null. */
    public class_642 serverEntry;
    /** True in singleplayer (an integrated server). */
    public boolean integratedServer;

    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread clientThread = Thread.currentThread();

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1496() {
        return integratedServer;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    /** Runs the task now on the client thread, else queues it for the next {@link #runTasks()}. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks on the calling thread, which becomes the client thread. */
    public void runTasks() {
        clientThread = Thread.currentThread();
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
