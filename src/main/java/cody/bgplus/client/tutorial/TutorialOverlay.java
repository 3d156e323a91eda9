/*
 * Connects TutorialEngine to the client: each end-of-tick advances it, each sent command can
 * finish a command step, and each HUD frame draws the current step in a panel at the top right of
 * the screen. The engine holds all tutorial state, and this class only reads it.
 */
package cody.bgplus.client.tutorial;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** Drives {@link TutorialEngine} from the client tick and sent commands, and shows its step on the HUD. */
@Environment(EnvType.CLIENT)
public final class TutorialOverlay {
    private static final int W = 220;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Ticking is skipped while the tutorial is switched off or ServerGuard disallows the
            // server, so reach, screen and wait goals make no progress then.
            if (ModConfig.get().tutorialEnabled && ServerGuard.isAllowed()) TutorialEngine.tick(mc);
        });
        ClientSendMessageEvents.COMMAND.register(TutorialEngine::onCommand);
        BgplusHud.register((g, delta) -> render(g, class_310.method_1551()));
    }

    static void render(class_332 g, class_310 mc) {
        if (!ModConfig.get().tutorialEnabled) return;
        TutorialEngine.Step s = TutorialEngine.current();
        if (s == null || mc.field_1724 == null) return;
        // The panel's right edge sits 6 px inside the screen's right edge. The text is wrapped to
        // W - 8, leaving 4 px padding on each side.
        int x = g.method_51421() - W - 6, y = 40;
        var lines = mc.field_1772.method_1728(class_2561.method_43470(s.text), W - 8);
        // The height is a 16 px header plus one row per wrapped line; each row is field_2000 + 1
        // pixels, the same step the loop below uses.
        g.method_25294(x, y, x + W, y + 16 + lines.size() * (mc.field_1772.field_2000 + 1), 0xC0101018);
        g.method_51433(mc.field_1772, "§6Tutorial §7" + (TutorialEngine.index() + 1) + "/" + TutorialEngine.stepCount(), x + 4, y + 4, 0xFFFFD479, true);
        int ly = y + 16;
        for (class_5481 l : lines) { g.method_51430(mc.field_1772, l, x + 4, ly, 0xFFFFFFFF, true); ly += mc.field_1772.field_2000 + 1; }
    }
}
