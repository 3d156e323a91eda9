package cody.bgplus.client.mixin;

import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmoteRenderStateExt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds {@link EmoteRenderStateExt} to {@link class_10055}. Field
 * defaults to {@code null} — the render hook skips the emote
 * branch entirely when no pose is bound for the player whose state
 * this is, so default vanilla rendering kicks in.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_10055.class)
public class PlayerRenderStateMixin implements EmoteRenderStateExt {
    /**
     * Written only through the setters below. PlayerEmoteExtractMixin always sets the pose and the
     * offset together.
     */
    @Unique private DialoguePose bgplus$emotePose;
    /**
     * Defaults to 0f. The render hook reads it only after finding a non-null pose.
     */
    @Unique private float bgplus$emoteGroundOffset;

    @Override public DialoguePose bgplus$emotePose() { return bgplus$emotePose; }
    @Override public void bgplus$setEmotePose(DialoguePose pose) { this.bgplus$emotePose = pose; }
    @Override public float bgplus$emoteGroundOffset() { return bgplus$emoteGroundOffset; }
    @Override public void bgplus$setEmoteGroundOffset(float px) { this.bgplus$emoteGroundOffset = px; }
}
