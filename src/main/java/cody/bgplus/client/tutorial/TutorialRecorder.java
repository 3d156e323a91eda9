/*
 * Recording is a start, tick, mark, stop cycle over static state guarded by the class lock. start
 * resets the event and step arrays and sets the file name, tick and mark append to them while
 * active, and stop writes both into one JSON file. Event times are milliseconds since start, and
 * each mark's step uses the same text/goal shape as TutorialEngine's Step and Goal.
 */
package cody.bgplus.client.tutorial;

import cody.bgplus.BlockgamePlus;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Records a play session into {@code bgplus/recordings/<name>-<date>.json}: the player's position
 * each second while moving, every screen opened, and the marks made with
 * {@code /bgplus record mark}. Each mark also becomes a tutorial step ("reach" its spot), so a
 * recording copied to {@code bgplus/tutorial.json} replays as a tutorial.
 */
@Environment(EnvType.CLIENT)
public final class TutorialRecorder {
    private TutorialRecorder() {}

    private static boolean active;
    private static String fileName = "";
    private static long startMs;
    private static JsonArray events, steps;
    private static int ticks;
    private static double lastX = Double.NaN, lastZ = Double.NaN;
    private static String lastScreen = "";

    static Path dir() { return FabricLoader.getInstance().getGameDir().resolve("bgplus/recordings"); }

    /** Starts a recording (a running one is saved first); {@code name} null or blank means "session". */
    public static synchronized void start(String name) {
        // A recording already running is written out under its own file name before the fields are
        // reset for the new one.
        if (active) stop();
        // Any character outside letters, digits, '_' and '-' becomes '_'. For example, "my run!"
        // gives "my_run_", so the name can't add path separators.
        String base = name == null || name.isBlank() ? "session" : name.replaceAll("[^A-Za-z0-9_-]", "_");
        fileName = base + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".json";
        startMs = System.currentTimeMillis();
        events = new JsonArray(); steps = new JsonArray();
        ticks = 0; lastX = Double.NaN; lastZ = Double.NaN; lastScreen = "";
        active = true;
    }

    /** The file being (or last) recorded, under {@code bgplus/recordings/}. */
    public static synchronized String fileName() { return fileName; }

    public static synchronized boolean active() { return active; }

    public static synchronized void tick(class_310 mc) {
        if (!active || mc.field_1724 == null) return;
        String screen = mc.field_1755 == null ? "" : mc.field_1755.getClass().getSimpleName();
        // Screen changes are checked on every tick, not only on the sampled ones. Closing a screen
        // records an event with an empty value and no title.
        if (!screen.equals(lastScreen)) {
            JsonObject e = event("screen");
            e.addProperty("value", screen);
            if (mc.field_1755 != null) e.addProperty("title", mc.field_1755.method_25440().getString());
            events.add(e);
            lastScreen = screen;
        }
        // Positions are sampled on ticks 0, 20, 40 and so on. The counter still increments on
        // skipped ticks, so the one-second spacing holds.
        if (ticks++ % 20 != 0) return;
        double x = mc.field_1724.method_23317(), z = mc.field_1724.method_23321();
        // The first sample is always kept because lastX starts as NaN. After that, a sample is
        // dropped unless the player has moved at least one block horizontally; height changes
        // alone are ignored.
        if (!Double.isNaN(lastX) && Math.hypot(x - lastX, z - lastZ) < 1) return;
        lastX = x; lastZ = z;
        JsonObject e = event("pos");
        pos(e, mc);
        events.add(e);
    }

    /** Notes a moment (with where the player stands); it becomes a tutorial step. */
    public static synchronized void mark(String note) {
        if (!active) return;
        class_310 mc = class_310.method_1551();
        JsonObject e = event("mark");
        e.addProperty("note", note);
        pos(e, mc);
        events.add(e);
        // The mark event is logged even without a player, but a step is only added when a player
        // exists, so there are coordinates to reach.
        if (mc.field_1724 != null) {
            JsonObject goal = new JsonObject();
            goal.addProperty("type", "reach");
            // Coordinates are floored to whole blocks because Goal.x and Goal.z are ints. The
            // radius of 4 matches Goal's default.
            goal.addProperty("x", (int) Math.floor(mc.field_1724.method_23317()));
            goal.addProperty("z", (int) Math.floor(mc.field_1724.method_23321()));
            goal.addProperty("radius", 4);
            JsonObject step = new JsonObject();
            step.addProperty("text", note);
            step.add("goal", goal);
            steps.add(step);
        }
    }

    /** Saves and ends the recording; nothing happens when none runs. */
    public static synchronized void stop() {
        if (!active) return;
        // active is cleared before writing, so ticks and marks stop appending even if the write
        // fails and only a warning is logged.
        active = false;
        JsonObject o = new JsonObject();
        o.addProperty("name", fileName);
        o.addProperty("startedMs", startMs);
        o.addProperty("durationMs", System.currentTimeMillis() - startMs);
        o.add("events", events);
        o.add("steps", steps);
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve(fileName), new GsonBuilder().setPrettyPrinting().create().toJson(o));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Couldn't save recording {}: {}", fileName, e.toString());
        }
    }

    private static JsonObject event(String type) {
        JsonObject e = new JsonObject();
        // t is relative to startMs. For example, an event 1500 ms after start gets t = 1500.
        e.addProperty("t", System.currentTimeMillis() - startMs);
        e.addProperty("type", type);
        return e;
    }

    private static void pos(JsonObject e, class_310 mc) {
        if (mc.field_1724 == null) return;
        // Rounds to one decimal place. For example, 12.345 × 10 = 123.45, which rounds to 123,
        // giving 12.3.
        e.addProperty("x", Math.round(mc.field_1724.method_23317() * 10) / 10.0);
        e.addProperty("y", Math.round(mc.field_1724.method_23318() * 10) / 10.0);
        e.addProperty("z", Math.round(mc.field_1724.method_23321() * 10) / 10.0);
        if (mc.field_1687 != null) e.addProperty("dim", mc.field_1687.method_27983().method_29177().toString());
    }
}
