package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.FishingTracker;

import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1536;
import net.minecraft.class_310;

/**
 * Fishing utilities ({@code fishingUtilsEnabled}). Bite cue: when a fish bites, the server pulls
 * the bobber under, which shows as a sudden downward motion of the player's bobber; the bite sound
 * then plays ({@code fishingBiteVanillaSoundId} or {@code fishingBiteCustomSoundFile} from
 * {@code bgplus/sounds/fishing-sounds}, at {@code fishingBiteVolume}). Chat suppression: with
 * {@code fishingChatSuppressEnabled}, the biggest / smallest personal-best and new-species lines
 * are hidden per their toggles; the catch log still reads them.
 */
@Environment(EnvType.CLIENT)
public final class FishingUtilsFeature {

    /** Downward bobber speed (blocks a tick) that marks a bite; a floating bobber barely moves. */
    static final double BITE_DY = -0.2;
    /** One cue per bite: the pull lasts a few ticks. */
    private static final long BITE_COOLDOWN_MS = 1500L;

    static final Pattern BIG_PB = Pattern.compile("New personal best!? Biggest ");
    static final Pattern SMALL_PB = Pattern.compile("New personal best!? Smallest ");
    static final Pattern DISCOVERY = Pattern.compile("(?i)new (?:species|fish) discovered|discovered a new (?:species|fish)");

    private long lastBiteMs;
    private boolean bobberInWater;

    public void register() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay || !ServerGuard.isAllowed()) return true;
            String text = message.getString();
            if (!suppressed(text, ModConfig.get())) return true;
            // A hidden line never reaches the message listeners, so hand it to the catch log here.
            FishingTracker.get().onChat(text);
            return false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    /** Whether a chat line is one the suppression settings hide. */
    static boolean suppressed(String text, ModConfig cfg) {
        if (!cfg.fishingUtilsEnabled || !cfg.fishingChatSuppressEnabled) return false;
        return (cfg.fishingChatSuppressBigPb && BIG_PB.matcher(text).find())
                || (cfg.fishingChatSuppressSmallPb && SMALL_PB.matcher(text).find())
                || (cfg.fishingChatSuppressDiscovery && DISCOVERY.matcher(text).find());
    }

    private void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.fishingUtilsEnabled || !cfg.fishingBiteSoundEnabled || mc.field_1724 == null || !ServerGuard.isAllowed()) return;
        class_1536 bobber = mc.field_1724.field_7513;
        // Only a bobber already floating in water since the last tick can be pulled under by a bite.
        boolean inWater = bobber != null && bobber.method_5799();
        boolean settled = inWater && bobberInWater;
        bobberInWater = inWater;
        if (!settled || bobber.method_18798().field_1351 > BITE_DY) return;
        long now = System.currentTimeMillis();
        if (now - lastBiteMs < BITE_COOLDOWN_MS) return;
        lastBiteMs = now;
        float vol = Math.max(0, Math.min(100, cfg.fishingBiteVolume)) / 100f;
        if (cfg.fishingBiteSoundSource == ModConfig.SoundSource.CUSTOM)
            CustomSoundPlayer.play(CustomSoundPlayer.soundDir("fishing-sounds"), cfg.fishingBiteCustomSoundFile, vol);
        else
            CustomSoundPlayer.playVanilla(cfg.fishingBiteVanillaSoundId, vol);
    }
}
