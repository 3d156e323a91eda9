package cody.bgplus.client.tutorial;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Runs the guided tutorial: a script of steps, each with its text and the goal that finishes it.
 * The script is {@code bgplus/tutorial.json} when the player has one (a session recording made
 * with {@link TutorialRecorder} works as one), else the one shipped with the mod. Goals:
 * {@code reach} (x, z, radius), {@code screen} (a screen class name is open), {@code command}
 * (a command starting with value is sent) and {@code wait} (ticks). Finishing the last step sets
 * {@code tutorialCompleted}. {@link TutorialOverlay} ticks it and shows the step.
 */
@Environment(EnvType.CLIENT)
public final class TutorialEngine {
    private TutorialEngine() {}

    /** A script: its steps in order. */
    @Environment(EnvType.CLIENT)
    public static final class Script { public List<Step> steps = new ArrayList<>(); }

    @Environment(EnvType.CLIENT)
    public static final class Step {
        public String text = "";
        public Goal goal;
    }

    @Environment(EnvType.CLIENT)
    public static final class Goal {
        public String type = "wait";
        public String value = "";
        public int x, z, radius = 4, ticks = 100;
    }

    private static final Gson GSON = new Gson();
    private static Script script;
    private static boolean active;
    private static int index, ticksInStep;

    static Path userScript() { return FabricLoader.getInstance().getGameDir().resolve("bgplus/tutorial.json"); }

    /** Re-reads the script (the player's, else the shipped one). */
    public static synchronized void reload() {
        Script s = null;
        try {
            if (Files.exists(userScript())) s = GSON.fromJson(Files.readString(userScript()), Script.class);
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] bgplus/tutorial.json unreadable: {}", e.toString());
        }
        if (s == null) {
            try (InputStream in = TutorialEngine.class.getResourceAsStream("/assets/bgplus/tutorial/tutorial.json")) {
                if (in != null) s = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Script.class);
            } catch (Exception ignored) {}
        }
        script = s == null || s.steps == null ? new Script() : s;
        if (active && index >= script.steps.size()) stop(false);
    }

    private static Script script() { if (script == null) reload(); return script; }

    public static synchronized void start() {
        if (!ModConfig.get().tutorialEnabled) { say("§e[Blockgame+] The tutorial is switched off in Settings."); return; }
        if (script().steps.isEmpty()) { say("§c[Blockgame+] The tutorial script has no steps."); return; }
        active = true; index = 0; ticksInStep = 0;
        say("§a[Blockgame+] Tutorial started. §7/bgplus tutorial stop ends it.");
    }

    public static synchronized void stop(boolean announce) {
        if (!active) return;
        active = false;
        if (announce) say("§7[Blockgame+] Tutorial stopped.");
    }

    /** Jumps to a step (0-based) and runs from there. */
    public static synchronized void previewStep(int i) {
        if (i < 0 || i >= script().steps.size()) { say("§c[Blockgame+] No step " + i + " (the script has " + script().steps.size() + ")."); return; }
        active = true; index = i; ticksInStep = 0;
    }

    public static synchronized boolean active() { return active; }
    public static synchronized int index() { return index; }
    public static synchronized int stepCount() { return script().steps.size(); }

    /** The step being shown, or null. */
    public static synchronized Step current() {
        return active && index < script().steps.size() ? script().steps.get(index) : null;
    }

    static synchronized void tick(class_310 mc) {
        Step s = current();
        if (s == null || mc.field_1724 == null) return;
        ticksInStep++;
        Goal g = s.goal == null ? new Goal() : s.goal;
        boolean done = switch (g.type) {
            case "reach" -> Math.hypot(mc.field_1724.method_23317() - g.x, mc.field_1724.method_23321() - g.z) <= g.radius;
            case "screen" -> mc.field_1755 != null && mc.field_1755.getClass().getSimpleName().equals(g.value);
            case "command" -> false;   // finished by onCommand
            default -> ticksInStep >= g.ticks;
        };
        if (done) advance();
    }

    /** A command the player sent (without the slash): finishes a matching command step. */
    static synchronized void onCommand(String command) {
        Step s = current();
        if (s != null && s.goal != null && "command".equals(s.goal.type) && command != null
                && command.trim().startsWith(s.goal.value.trim())) advance();
    }

    private static void advance() {
        index++; ticksInStep = 0;
        if (index < script().steps.size()) return;
        active = false;
        ModConfig cfg = ModConfig.get();
        if (!cfg.tutorialCompleted) { cfg.tutorialCompleted = true; AutoConfig.getConfigHolder(ModConfig.class).save(); }
        say("§a[Blockgame+] Tutorial complete!");
    }

    private static void say(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
