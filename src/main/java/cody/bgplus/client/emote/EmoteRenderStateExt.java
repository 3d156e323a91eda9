package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialoguePose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Transient carrier for the sampled emote pose through the render-state pipeline. */
@Environment(EnvType.CLIENT)
public interface EmoteRenderStateExt {
    /**
     * Returns the pose last stored with the setter. It is only carried between the setter call and
     * this read.
     */
    DialoguePose bgplus$emotePose();
    void bgplus$setEmotePose(DialoguePose pose);
    /** Ground correction in pixels so feet rest on the surface instead of sinking. 0 = vanilla. */
    float bgplus$emoteGroundOffset();
    /**
     * The offset is in pixels and 0 keeps the vanilla placement.
     */
    void bgplus$setEmoteGroundOffset(float off);
}
