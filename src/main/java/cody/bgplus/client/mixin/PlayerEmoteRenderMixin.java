package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmoteRenderStateExt;
import cody.bgplus.client.emote.EmoteRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dispatches the emote at the HEAD of {@code method_3936}.
 * Cancels when the player's render state carries a frame in
 * {@link EmoteRenderStateExt#bgplus$emotePose()}, drawing the
 * emote through {@link EmoteRenderer} instead.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class PlayerEmoteRenderMixin {
    @Inject(method = "method_3936", at = @At("HEAD"), cancellable = true)
    private void bgplus$emoteRender(class_10017 state, class_4587 poseStack, class_4597 buffer, int light, CallbackInfo ci) {
        // Only class_10055 states carry the emote fields. Every other state goes through the
        // normal method_3936 untouched.
        if (!(state instanceof class_10055 playerState)) return;
        // Authorisation gate first — emotes never render unless
        // allowed, even if a stale pose was already stored on the
        // render state.
        if (!ServerGuard.isAllowed()) return;
        DialoguePose pose = ((EmoteRenderStateExt) playerState).bgplus$emotePose();
        // With no stored pose we return without cancelling, so the normal render runs.
        if (pose == null) return;
        float groundOffset = ((EmoteRenderStateExt) playerState).bgplus$emoteGroundOffset();
        EmoteRenderer.render(
            playerState,
            pose,
            groundOffset,
            poseStack,
            buffer,
            light
        );
        // Re-emit the nameplate ourselves since the vanilla render
        // is cancelled below.
        if (playerState.field_53337 != null) {
            ((EntityRendererAccessor) (Object) this).bgplus$renderNameTag(
                playerState,
                playerState.field_53337,
                poseStack,
                buffer,
                light
            );
        }
        // Cancel only after EmoteRenderer and the nameplate have drawn. Every earlier return
        // leaves the original method_3936 to run.
        ci.cancel();
    }
}
