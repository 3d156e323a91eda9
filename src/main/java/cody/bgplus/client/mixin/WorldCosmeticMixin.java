package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The cosmetic time of day, weather and biome: the client world's own answers are replaced at
 * RETURN with {@link CosmeticFeature}'s, so the sky, rain and biome colours follow the settings.
 * Only the client's world ({@code class_638}) is touched, never a server-side one.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1937.class)
public abstract class WorldCosmeticMixin {

    private boolean bgplus$clientView() {
        return ((Object) this) instanceof class_638 && ServerGuard.isAllowed();
    }

    /** Time of day: a preset or the frozen tick. */
    @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticTime(CallbackInfoReturnable<Long> cir) {
        if (CosmeticFeature.timeActive() && bgplus$clientView())
            cir.setReturnValue(CosmeticFeature.effectiveDayTime(cir.getReturnValue()));
    }

    /** Rain strength: 0 or 1 while a weather override is set. */
    @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticRain(float delta, CallbackInfoReturnable<Float> cir) {
        if (CosmeticFeature.weatherActive() && bgplus$clientView())
            cir.setReturnValue(CosmeticFeature.forcedRain());
    }

    /** Thunder strength: 0 or 1 while a weather override is set. */
    @Inject(method = "method_8478", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticThunder(float delta, CallbackInfoReturnable<Float> cir) {
        if (CosmeticFeature.weatherActive() && bgplus$clientView())
            cir.setReturnValue(CosmeticFeature.forcedThunder());
    }

    /** Biome: the forced one everywhere (an id that does not resolve leaves the real biome). */
    @Inject(method = "method_23753", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticBiome(class_2338 pos, CallbackInfoReturnable<class_6880<class_1959>> cir) {
        if (!CosmeticFeature.isBiomeForced() || !bgplus$clientView()) return;
        class_6880<class_1959> forced = CosmeticFeature.forcedBiome();
        if (forced != null) cir.setReturnValue(forced);
    }
}
