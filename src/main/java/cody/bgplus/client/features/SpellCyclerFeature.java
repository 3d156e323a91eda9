package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Spell cycler: after a cast with the use key, selects the next spell on the hotbar, so repeated
 * casts run through the spells. The spells are the hotbar's non-empty slots. With
 * {@code spellCycleTrigger} INDIVIDUAL each press moves one slot when it is let go; with HOLD the
 * selection keeps moving every {@code spellCycleHoldDelayMs} while the key is held.
 * {@code spellCycleDirection} goes right, left, or back and forth between the ends. With
 * {@code spellCycleRespectCooldown} a slot whose spell (its item name) is cooling down is skipped.
 */
@Environment(EnvType.CLIENT)
public final class SpellCyclerFeature {

    private boolean wasHeld;
    private long nextHoldStepMs;
    /** Current travel for BACK_AND_FORTH: +1 right, -1 left. */
    private static int bounce = 1;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        boolean held = mc.field_1690.field_1904.method_1434();
        boolean was = wasHeld;
        wasHeld = held;
        if (!cfg.spellCyclerEnabled || mc.field_1724 == null || mc.field_1755 != null || !ServerGuard.isAllowed()) return;
        long now = System.currentTimeMillis();
        if (cfg.spellCycleTrigger == ModConfig.SpellCycleTrigger.HOLD) {
            if (!held) return;
            // The first cast goes out on the press; the first step waits one delay.
            if (!was) { nextHoldStepMs = now + Math.max(50, cfg.spellCycleHoldDelayMs); return; }
            if (now < nextHoldStepMs) return;
            nextHoldStepMs = now + Math.max(50, cfg.spellCycleHoldDelayMs);
        } else if (!(was && !held)) {
            return;
        }
        class_1661 inv = mc.field_1724.method_31548();
        inv.field_7545 = next(inv, cfg);
    }

    /** The slot to select after the current one; stays put when no other spell is ready. */
    static int next(class_1661 inv, ModConfig cfg) {
        int cur = inv.field_7545;
        Map<String, Long> cooling = cfg.spellCycleRespectCooldown ? CooldownTracker.active() : Map.of();
        if (cfg.spellCycleDirection == ModConfig.SpellCycleDirection.BACK_AND_FORTH) {
            // Keep going the current way; at the last ready spell turn round.
            for (int turn = 0; turn < 2; turn++) {
                for (int s = cur + bounce; s >= 0 && s <= 8; s += bounce)
                    if (isReadySpell(inv.method_5438(s), cooling)) return s;
                bounce = -bounce;
            }
            return cur;
        }
        int dir = cfg.spellCycleDirection == ModConfig.SpellCycleDirection.LEFT ? -1 : 1;
        for (int step = 1; step <= 8; step++) {
            int s = Math.floorMod(cur + dir * step, 9);
            if (isReadySpell(inv.method_5438(s), cooling)) return s;
        }
        return cur;
    }

    private static boolean isReadySpell(class_1799 st, Map<String, Long> cooling) {
        if (st.method_7960()) return false;
        String name = st.method_7964().getString().replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
        for (String k : cooling.keySet()) if (k.equalsIgnoreCase(name)) return false;
        return true;
    }
}
