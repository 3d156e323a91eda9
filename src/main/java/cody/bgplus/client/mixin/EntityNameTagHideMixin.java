package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides entity name tags when the hide-nametags cosmetic is active
 * (and we're allowed to run). Injects at the top of the name tag render
 * method so the floating name plate above each entity's head is skipped.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class EntityNameTagHideMixin {

    /**
     * Cancelling at HEAD skips the label for every entity, players included. The cosmetic flag is
     * read first, so the guard is queried only when hiding is on.
     */
    @Inject(
        method = "method_3926",
        at = @At("HEAD"),
        cancellable = true
    )
    private void bgplus$hideNameTag(class_10017 state, class_2561 name,
                                    class_4587 pose, class_4597 buffers, int light,
                                    CallbackInfo ci) {
        if (CosmeticFeature.hideNametags() && ServerGuard.isAllowed()) {
            ci.cancel();
        }
    }
}
