package cody.bgplus.client.endflash;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;

/**
 * End sky flashes ({@code endFlashEnabled}): in the End, every {@code endFlashIntervalTicks} (with
 * up to a quarter more at random) the sky lights up for {@value #DURATION} ticks with a distant
 * rumble at {@code endFlashVolume}. The flash is a glow {@code endFlashScale} pixels across at a
 * random bearing, {@code endFlashHeight} above the horizon, plus a faint tint of the whole view,
 * both at {@code endFlashIntensity}. With {@code endFlashHideUnderShaders}, nothing happens while
 * an Iris shader pack is in use (packs draw their own sky).
 */
@Environment(EnvType.CLIENT)
public final class EndFlash {
    private EndFlash() {}

    static final int DURATION = 30;
    static final String SOUND = "minecraft:entity.lightning_bolt.thunder";
    private static final Random RANDOM = new Random();
    private static int ticksToNext = -1, flashTick = -1;
    private static float bearing;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(EndFlash::tick);
        BgplusHud.register((g, delta) -> render(g, class_310.method_1551()));
    }

    static boolean wanted(class_310 mc, ModConfig cfg) {
        return cfg.endFlashEnabled && mc.field_1724 != null && mc.field_1687 != null
                && "minecraft:the_end".equals(mc.field_1687.method_27983().method_29177().toString())
                && !(cfg.endFlashHideUnderShaders && IrisCompat.shadersActive()) && ServerGuard.isAllowed();
    }

    static void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (!wanted(mc, cfg)) { ticksToNext = -1; flashTick = -1; return; }
        if (flashTick >= 0 && ++flashTick >= DURATION) flashTick = -1;
        int interval = Math.max(20, cfg.endFlashIntervalTicks);
        if (ticksToNext < 0) ticksToNext = interval + RANDOM.nextInt(interval / 4 + 1);
        if (--ticksToNext > 0) return;
        ticksToNext = interval + RANDOM.nextInt(interval / 4 + 1);
        flashTick = 0;
        bearing = RANDOM.nextFloat() * 360f;
        float vol = (float) Math.max(0, Math.min(1, cfg.endFlashVolume));
        if (vol > 0) mc.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60654(SOUND)), 0.5f, vol));
    }

    /** Flash brightness 0..1: up in 4 ticks, then fading out. */
    static float brightness() {
        if (flashTick < 0) return 0f;
        return flashTick < 4 ? flashTick / 4f : 1f - (flashTick - 4) / (float) (DURATION - 4);
    }

    static void render(class_332 g, class_310 mc) {
        ModConfig cfg = ModConfig.get();
        float b = brightness() * (float) Math.max(0, Math.min(2, cfg.endFlashIntensity));
        if (b <= 0 || !wanted(mc, cfg)) return;
        int w = g.method_51421(), h = g.method_51443();
        g.method_25294(0, 0, w, h, (Math.min(255, (int) (b * 50)) << 24) | 0xD8C8FF);
        // Where the glow sits: its bearing against the way the player faces (±90° spans the view).
        float diff = ((bearing - mc.field_1724.method_36454()) % 360 + 540) % 360 - 180;
        if (Math.abs(diff) > 90) return;
        int size = (int) Math.max(4, cfg.endFlashScale);
        int cx = (int) (w / 2 + diff / 90f * w / 2);
        int cy = (int) (h / 2 - Math.max(0, Math.min(180, cfg.endFlashHeight)) / 180.0 * h / 2);
        g.method_25294(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, (Math.min(255, (int) (b * 200)) << 24) | 0xF0E8FF);
    }
}
