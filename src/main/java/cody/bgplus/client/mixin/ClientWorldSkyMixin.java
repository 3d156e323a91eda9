package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5294;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The vanilla sky swap: a dimension mapped in {@code cosmeticSkyMap} renders with the END, NETHER
 * or OVERWORLD sky effects instead of its own.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class ClientWorldSkyMixin {

    @Inject(method = "method_28103", at = @At("RETURN"), cancellable = true)
    private void bgplus$skySwap(CallbackInfoReturnable<class_5294> cir) {
        if (!CosmeticFeature.skySwapVanillaActive() || !ServerGuard.isAllowed()) return;
        CosmeticFeature.SkyChoice choice = CosmeticFeature.skyForDim(
                ((class_638) (Object) this).method_27983().method_29177().toString());
        if (choice != null) cir.setReturnValue(CosmeticFeature.effectsFor(choice));
    }
}
