package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.itemmodel.BgiItemModels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the BGI item model to every ItemStack built with its components, once the
 *  models are ready, on an allowed server and when enabled in the config.
 *  Otherwise this does NOTHING and vanilla rendering continues unchanged. */
@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public class ItemStackBgiMixin {
    /**
     * TAIL runs after the stack is fully built, with the components the server sent. This fires
     * for every stack made through this constructor, so the cheap readiness check comes first.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_6880;ILnet/minecraft/class_9326;)V", at = @At("TAIL"))
    private void bgplus$applyBgiItemModel(CallbackInfo ci) {
        if (!BgiItemModels.isReady()) return;
        // Gate on the allowed server: on any other server this is a pure no-op.
        if (!ServerGuard.isAllowed()) return;
        if (!ModConfig.get().bgiItemModelsEnabled) return;
        // At runtime the mixin instance is the stack itself; the cast through Object lets Java
        // accept it.
        BgiItemModels.apply((class_1799) (Object) this);
    }
}
