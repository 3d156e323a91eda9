package cody.bgplus.client.loot;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;

/**
 * Pure layout math for the container loot-button panel. No Minecraft GUI state —
 * just config + font + the container's top-left origin.
 *
 * Indices: 0 Loot All, 1 Loot Some, 2 Deposit All, 3 Deposit Match, 4 Lock.
 */
@Environment(EnvType.CLIENT)
public final class LootButtonLayout {

    /**
     * Config arrays are indexed by these constants, and callers loop from 0 to COUNT-1. Adding a
     * button means adding a constant, a switch case and array entries.
     */
    public static final int COUNT = 5;
    public static final int LOOT_ALL = 0, LOOT_SOME = 1, DEPOSIT_ALL = 2, DEPOSIT_MATCH = 3, LOCK = 4;
    /** Nominal height before scaling; width varies with the label. */
    public static final int BTN_H = 12;

    private LootButtonLayout() {}

    /** Whether the button at {@code idx} is enabled by its config toggle. */
    public static boolean enabled(ModConfig cfg, int idx) {
        return switch (idx) {
            case LOOT_ALL -> cfg.lootAllEnabled;
            case LOOT_SOME -> cfg.lootSomeEnabled;
            case DEPOSIT_ALL -> cfg.depositAllEnabled;
            case DEPOSIT_MATCH -> cfg.depositMatchingEnabled;
            // The lock button needs both the slot-lock feature and its own button toggle.
            case LOCK -> cfg.slotLockEnabled && cfg.slotLockButtonEnabled;
            default -> false;
        };
    }

    /** The button's caption at runtime; the lock flips with the enforced state. */
    public static String label(int idx, ModConfig cfg) {
        return switch (idx) {
            case LOOT_ALL -> "Loot All";
            case LOOT_SOME -> "Loot Some";
            case DEPOSIT_ALL -> "Deposit All";
            case DEPOSIT_MATCH -> "Deposit Match";
            // The caption names the action a press will take. While the lock is enforced it reads
            // "Unlock Slots".
            case LOCK -> cfg.slotLockEnforced ? "Unlock Slots" : "Lock Slots";
            default -> "";
        };
    }

    private static float[] xs(ModConfig cfg, boolean large) { return large ? cfg.lootBtnXLarge : cfg.lootBtnX; }
    private static float[] ys(ModConfig cfg, boolean large) { return large ? cfg.lootBtnYLarge : cfg.lootBtnY; }
    private static float[] scales(ModConfig cfg, boolean large) { return large ? cfg.lootBtnScaleLarge : cfg.lootBtnScale; }

    public static float scale(ModConfig cfg, int idx, boolean large) {
        float[] s = scales(cfg, large);
        // A null array, or an index past its end, falls back to scale 1.
        return s != null && idx < s.length ? s[idx] : 1f;
    }

    /**
     * Button {@code idx}'s rect relative to the container's {@code (anchorX, anchorY)}, from
     * the size class's arrays. Not clamped to the screen.
     *
     * @return {x, y, width, height}.
     */
    public static int[] bounds(int idx, int anchorX, int anchorY, ModConfig cfg, class_327 font,
                               boolean large) {
        float s = scale(cfg, idx, large);
        float[] xs = xs(cfg, large), ys = ys(cfg, large);
        float ox = xs != null && idx < xs.length ? xs[idx] : 180f;
        // The default is one column at x 180, with rows 14 apart starting at y 4. For example, idx
        // 2 gives y 32.
        float oy = ys != null && idx < ys.length ? ys[idx] : 4 + idx * 14;
        // The label gets 6 px of padding on each side, then the scale applies. A 50 px label at
        // scale 1.5 gives width (50+12)*1.5 = 93 and height 18.
        int w = Math.round((font.method_1727(label(idx, cfg)) + 12) * s);
        int h = Math.round(BTN_H * s);
        return new int[]{anchorX + Math.round(ox), anchorY + Math.round(oy), w, h};
    }
}
