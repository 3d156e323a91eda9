package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Thirst alert. The server shows hydration in the action bar ("🧪 7/20"); {@code hydrationRegex}
 * reads the current value from its first group. Below {@code thirstThreshold} the alert sound plays
 * (the vanilla {@code vanillaSoundId} or {@code customSoundFile} from {@code bgplus/sounds/hunger-pings},
 * at {@code volume}) with a chat reminder: once per thirsty spell with {@code alertMode} ONCE, or
 * every {@code checkIntervalSeconds} while it lasts with REPEAT. Drinking back to the threshold or
 * above ends the spell.
 */
@Environment(EnvType.CLIENT)
public final class HungerAlertFeature {

    private static String patternSource;
    private static Pattern pattern;

    /** Last hydration read from the action bar; -1 before the first. */
    static int hydration = -1;
    private static boolean alerted;
    private static long lastAlertMs;

    public void register() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay && ServerGuard.isAllowed()) onActionBar(message.getString());
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> check(mc, System.currentTimeMillis()));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { hydration = -1; alerted = false; });
    }

    /** The configured pattern, compiled once per change; null when it does not compile. */
    private static Pattern pattern(String src) {
        if (src == null) return null;
        if (!src.equals(patternSource)) {
            patternSource = src;
            try { pattern = Pattern.compile(src); } catch (PatternSyntaxException e) { pattern = null; }
        }
        return pattern;
    }

    /** Reads the hydration value out of one action-bar text, then checks for an alert. */
    static void onActionBar(String text) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.hungerAlertEnabled) return;
        Pattern p = pattern(cfg.hydrationRegex);
        if (p == null) return;
        Matcher m = p.matcher(text);
        if (!m.find() || m.groupCount() < 1 || m.group(1) == null) return;
        try { hydration = Integer.parseInt(m.group(1).trim()); } catch (NumberFormatException e) { return; }
        check(class_310.method_1551(), System.currentTimeMillis());
    }

    static void check(class_310 mc, long now) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.hungerAlertEnabled || hydration < 0 || mc.field_1724 == null) return;
        if (hydration >= cfg.thirstThreshold) { alerted = false; return; }
        boolean due = cfg.alertMode == ModConfig.AlertMode.ONCE
                ? !alerted
                : !alerted || now - lastAlertMs >= Math.max(1, cfg.checkIntervalSeconds) * 1000L;
        if (!due) return;
        alerted = true;
        lastAlertMs = now;
        float vol = Math.max(0, Math.min(100, cfg.volume)) / 100f;
        if (cfg.soundSource == ModConfig.SoundSource.CUSTOM)
            CustomSoundPlayer.play(CustomSoundPlayer.soundDir("hunger-pings"), cfg.customSoundFile, vol);
        else
            CustomSoundPlayer.playVanilla(cfg.vanillaSoundId, vol);
        mc.field_1724.method_7353(class_2561.method_43470("§b[Blockgame+] §fYou're thirsty §7(" + hydration + ")§f - drink something."), false);
    }
}
