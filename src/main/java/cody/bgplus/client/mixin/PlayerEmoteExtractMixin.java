package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmotePlayerManager;
import cody.bgplus.client.emote.EmoteRenderStateExt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs at the very end of {@code method_62604} and stashes the current
 * emote pose and its ground offset on the player's render state.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class PlayerEmoteExtractMixin {
    /**
     * Injected at TAIL, so nothing later in method_62604 can overwrite the two emote fields once
     * they are set.
     */
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void bgplus$stashEmotePose(class_742 player, class_10055 state, float partialTick, CallbackInfo ci) {
        // Default: nothing to render. Keep the field clean so the
        // dispatch mixin never enters its branch unnecessarily.
        DialoguePose pose = null;
        float groundOffset = 0f;
        // Both fields are reset on every exit path. Whatever an earlier call stored on this state
        // never reaches the render hook.
        if (!ServerGuard.isAllowed()
                || !ModConfig.get().emotesEnabled
                || !EmotePlayerManager.isEmoting(player.method_5667())) {
            ((EmoteRenderStateExt) state).bgplus$setEmotePose(null);
            ((EmoteRenderStateExt) state).bgplus$setEmoteGroundOffset(0f);
            return;
        }
        // Local-player gate: our own emote pose is only rendered when
        // `emoteRenderSelf` is enabled.
        class_310 mc = class_310.method_1551();
        // A null local player counts as "not self", so other players' emotes still render before
        // the local player exists.
        boolean self = mc.field_1724 != null
                && player.method_5667().equals(mc.field_1724.method_5667());
        boolean showSelf = !self || ModConfig.get().emoteRenderSelf;
        if (!showSelf) {
            ((EmoteRenderStateExt) state).bgplus$setEmotePose(null);
            ((EmoteRenderStateExt) state).bgplus$setEmoteGroundOffset(0f);
            return;
        }
        // The pose can be null even while emoting. Null is then stored with a 0 offset, and the
        // render hook keeps the normal path.
        pose = EmotePlayerManager.pose(player.method_5667(), System.currentTimeMillis());
        // Compute the per-Emote ground offset px once and stash it
        // for EmoteRenderer.
        Emote cur = EmotePlayerManager.current(player.method_5667());
        // The offset needs both a pose and the current Emote's groundAnchor. If either is missing
        // it stays 0.
        if (pose != null && cur != null) {
            groundOffset = DialoguePuppet3D.groundOffsetPx(pose, cur.options().groundAnchor);
        }
        ((EmoteRenderStateExt) state).bgplus$setEmotePose(pose);
        ((EmoteRenderStateExt) state).bgplus$setEmoteGroundOffset(groundOffset);
    }
}
