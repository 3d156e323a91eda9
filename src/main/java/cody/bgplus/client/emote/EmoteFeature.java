/*
 * Runs the local player's emotes: it keeps the emote wheel in the mod config, starts playback
 * through EmotePlayerManager, plays its sound, and relays start and stop through EmoteRelayClient
 * when broadcasting is on. selfEmoteId and the last-position fields are static state shared by
 * playSelf, stopSelf, clearSelf and tick. playSelf records the emote and the player's position,
 * and tick, called every client tick, compares against them to cancel the emote.
 */
package cody.bgplus.client.emote;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.EmoteRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CustomSoundPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Facade over {@link EmotePlayerManager} that owns config-driven gating and
 * cancellation.
 */
@Environment(EnvType.CLIENT)
public final class EmoteFeature {
    private EmoteFeature() {}

    /**
     * Null means the local player is not emoting; playSelf sets it, and stopSelf, clearSelf and
     * tick clear it.
     */
    private static String selfEmoteId = null;
    /**
     * X and Z are the position at the start or on the last tick, read by the cancel-on-move check.
     */
    private static double lastX, lastY, lastZ;

    public static boolean isSelfEmoting() { return selfEmoteId != null; }
    public static String selfEmoteId() { return selfEmoteId; }

    // --- emote wheel ---

    /** Seeds the wheel with every bundled emote the first time it is used. */
    public static void ensureWheelInitialized() {
        ModConfig cfg = ModConfig.get();
        if (cfg.emoteWheel == null) cfg.emoteWheel = new ArrayList<>();
        // The flag makes seeding happen once, so emotes the user later unequips are not added
        // back; the contains check avoids duplicate ids.
        if (!cfg.emoteWheelInitialized) {
            for (Emote e : EmoteLibrary.all()) {
                if (!cfg.emoteWheel.contains(e.id)) cfg.emoteWheel.add(e.id);
            }
            cfg.emoteWheelInitialized = true;
            saveConfig();
        }
    }

    /** The currently equipped wheel emotes, in slot order. */
    public static List<Emote> wheelEmotes() {
        ensureWheelInitialized();
        List<Emote> out = new ArrayList<>();
        for (String id : ModConfig.get().emoteWheel) {
            Emote e = EmoteLibrary.get(id);
            // Ids missing from the library are skipped, so slots index the filtered list: config
            // [a, gone, b] gives wheel [a, b], and slot 1 plays b.
            if (e != null) out.add(e);
        }
        return out;
    }

    /** All library emotes NOT currently equipped to the wheel. */
    public static List<Emote> unequippedEmotes() {
        ensureWheelInitialized();
        Set<String> equipped = new HashSet<>(ModConfig.get().emoteWheel);
        List<Emote> out = new ArrayList<>();
        for (Emote e : EmoteLibrary.all()) {
            if (!equipped.contains(e.id)) out.add(e);
        }
        return out;
    }

    public static boolean isEquipped(String id) {
        return ModConfig.get().emoteWheel.contains(id);
    }

    /** Add an emote to the wheel (no-op if already equipped). */
    public static void equip(String id) {
        ModConfig cfg = ModConfig.get();
        ensureWheelInitialized();
        // A null id or an id already on the wheel changes nothing and does not save.
        if (id != null && !cfg.emoteWheel.contains(id)) {
            cfg.emoteWheel.add(id);
            saveConfig();
        }
    }

    /** Remove an emote from the wheel. */
    public static void unequip(String id) {
        // Saves only when an entry was actually removed.
        if (ModConfig.get().emoteWheel.remove(id)) saveConfig();
    }

    private static void saveConfig() {
        // A failed save is swallowed, and the in-memory config keeps the change.
        try {
            AutoConfig.getConfigHolder(ModConfig.class).save();
        } catch (Throwable ignored) {
        }
    }

    /** Quick-select by zero-based wheel slot. Plays the equipped emote at that slot. */
    public static void playSlot(int slot) {
        List<Emote> wheel = wheelEmotes();
        // A negative slot or one past the end does nothing.
        if (slot >= 0 && slot < wheel.size()) {
            playSelf(wheel.get(slot));
        }
    }

    public static boolean playSelf(String id) {
        Emote e = EmoteLibrary.get(id);
        if (e == null) return false;
        playSelf(e);
        return true;
    }

    public static void playSelf(Emote e) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || e == null) return;
        // With no player, a null emote, emotes disabled or the server not allowed, nothing
        // changes, including the tracked state.
        if (!ModConfig.get().emotesEnabled || !ServerGuard.isAllowed()) return;
        java.util.UUID id = mc.field_1724.method_5667();
        EmotePlayerManager.play(id, e);
        selfEmoteId = e.id;
        // Snapshotting at start gives tick's move check a baseline for the first tick.
        snapshotPos(mc.field_1724);
        // A looping sound of the emote this one replaces stops first.
        cody.bgplus.client.features.CustomSoundPlayer.stopLooping(soundKey(id));
        triggerSound(id, e);
        if (ModConfig.get().emoteBroadcast) EmoteRelayClient.broadcast(id, e);
    }

    // --- emote sound ---

    private static void triggerSound(java.util.UUID id, Emote e) {
        cody.bgplus.client.emote.EmoteOptions o = e.options();
        String name = o.sound == null ? "" : o.sound.trim();
        if (name.isEmpty()) return;
        // The volume setting is a percentage; 50 becomes 0.5, and zero or below plays nothing.
        float vol = ModConfig.get().emoteSoundVolume / 100f;
        if (vol <= 0f) return;
        Path dir = cody.bgplus.client.features.CustomSoundPlayer.soundDir("emote-sounds");
        // A looping sound is keyed by the player's UUID so stopLooping with the same key ends it.
        if (o.soundLoop) {
            cody.bgplus.client.features.CustomSoundPlayer.playLooping(dir, name, vol, soundKey(id));
        } else {
            cody.bgplus.client.features.CustomSoundPlayer.play(dir, name, vol);
        }
    }

    private static String soundKey(java.util.UUID id) { return "emote:" + id; }

    public static void stopSelf() {
        class_310 mc = class_310.method_1551();
        // When not emoting this returns before any stop is sent or broadcast.
        if (selfEmoteId == null) return;
        if (mc.field_1724 != null) {
            EmotePlayerManager.stop(mc.field_1724.method_5667());
            cody.bgplus.client.features.CustomSoundPlayer.stopLooping(soundKey(mc.field_1724.method_5667()));
        }
        if (mc.field_1724 != null && ModConfig.get().emoteBroadcast) {
            EmoteRelayClient.broadcastStop(mc.field_1724.method_5667());
        }
        // Cleared even when no player exists.
        selfEmoteId = null;
    }

    public static void clearSelf() {
        // Drops the flag and every looping sound without stopping playback or broadcasting.
        selfEmoteId = null;
        cody.bgplus.client.features.CustomSoundPlayer.stopAllLooping();
    }

    /** Call once per client tick. Tears down the player on screen/move/damage cancellation. */
    public static void tick(class_310 mc) {
        // The relay is updated every tick, before any gating.
        EmoteRelayClient.update();
        // Each early exit clears the emote flag and all looping sounds before returning; a
        // disallowed server or emotes turned off also stop the emote for everyone.
        if (!ServerGuard.isAllowed()) { stopSelf(); cody.bgplus.client.features.CustomSoundPlayer.stopAllLooping(); return; }
        if (!ModConfig.get().emotesEnabled) { stopSelf(); cody.bgplus.client.features.CustomSoundPlayer.stopAllLooping(); return; }
        class_746 p = mc.field_1724;
        if (p == null) { selfEmoteId = null; cody.bgplus.client.features.CustomSoundPlayer.stopAllLooping(); return; }
        if (selfEmoteId == null) return;
        // When the manager has ended the emote on its own, only the flag and this player's loop
        // are cleared, and nothing is broadcast.
        if (!EmotePlayerManager.isEmoting(p.method_5667())) { selfEmoteId = null; cody.bgplus.client.features.CustomSoundPlayer.stopLooping(soundKey(p.method_5667())); return; }

        Emote e = EmotePlayerManager.current(p.method_5667());
        if (e == null) { selfEmoteId = null; cody.bgplus.client.features.CustomSoundPlayer.stopLooping(soundKey(p.method_5667())); return; }
        EmoteOptions o = e.options();

        // cancel on any open screen
        if (mc.field_1755 != null) { stopSelf(); return; }
        // With cancelOnDamage set, a positive field_6235 on the player stops the emote.
        if (o.cancelOnDamage && p.field_6235 > 0) { stopSelf(); return; }
        if (o.cancelOnMove) {
            // Only horizontal movement counts; the squared threshold 0.0025 means 0.05 blocks per
            // tick, so dx 0.04 and dz 0.03 give exactly 0.0025 and do not cancel.
            double dx = p.method_23317() - lastX, dz = p.method_23321() - lastZ;
            if (dx * dx + dz * dz > 0.0025) { stopSelf(); return; }
        }
        // Re-snapshotting each tick makes the check per-tick, so drifting under 0.05 blocks per
        // tick never cancels.
        snapshotPos(p);
    }

    private static void snapshotPos(class_746 p) {
        lastX = p.method_23317(); lastY = p.method_23318(); lastZ = p.method_23321();
    }

    /** Emote not found — surface a friendly note instead of a silent no-op. */
    public static void notEmote(String name) {
        class_310 mc = class_310.method_1551();
        // Without a player the message is dropped.
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§e[Blockgame+] No emote named §f" + name + "§e. Try /bgplus emote list."), false);
    }
}
