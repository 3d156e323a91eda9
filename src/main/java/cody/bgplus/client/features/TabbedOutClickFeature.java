package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Tabbed-out right click, for fishing from another window: while the game window does not have
 * the focus, each press of {@link ModConfig#tabbedOutClickKey} (a GLFW key name such as
 * "RIGHT_ALT") uses the held item once, as a right click would (cast or reel in the rod).
 * Installed at launch when {@code fishingTabbedOutRightClick} is on.
 */
@Environment(EnvType.CLIENT)
public final class TabbedOutClickFeature {

    private static TabbedOutClickFeature instance;

    /** GLFW codes for the key names the setting accepts besides single letters and digits. */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("RIGHT_ALT", GLFW.GLFW_KEY_RIGHT_ALT), Map.entry("LEFT_ALT", GLFW.GLFW_KEY_LEFT_ALT),
            Map.entry("RIGHT_CONTROL", GLFW.GLFW_KEY_RIGHT_CONTROL), Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL),
            Map.entry("RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT), Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("INSERT", GLFW.GLFW_KEY_INSERT),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("PAUSE", GLFW.GLFW_KEY_PAUSE), Map.entry("SCROLL_LOCK", GLFW.GLFW_KEY_SCROLL_LOCK));

    private boolean installed;
    private boolean wasDown;

    private TabbedOutClickFeature() {}

    public static synchronized TabbedOutClickFeature get() {
        if (instance == null) instance = new TabbedOutClickFeature();
        return instance;
    }

    /** Starts watching the key; a second call does nothing. */
    public synchronized void install() {
        if (installed) return;
        installed = true;
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    /** The GLFW code for a key name ("RIGHT_ALT", "F8", "K"), or -1 if it names no key. */
    static int keyCode(String name) {
        if (name == null) return -1;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("KEY_")) n = n.substring(4);
        Integer c = NAMED.get(n);
        if (c != null) return c;
        if (n.length() == 1 && (Character.isLetter(n.charAt(0)) || Character.isDigit(n.charAt(0)))) return n.charAt(0);
        if (n.matches("F([1-9]|1[0-9]|2[0-5])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return -1;
    }

    private void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        int code = keyCode(cfg.tabbedOutClickKey);
        boolean down = code >= 0 && class_3675.method_15987(mc.method_22683().method_4490(), code);
        boolean press = down && !wasDown;
        wasDown = down;
        if (!press || !cfg.fishingTabbedOutRightClick || mc.method_1569()) return;
        if (mc.field_1724 == null || mc.field_1761 == null || !ServerGuard.isAllowed()) return;
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
    }
}
