package cody.bgplus.client.mixin;

import cody.bgplus.client.features.AuctionFeature;
import cody.bgplus.client.features.PartyMenuFeature;
import cody.bgplus.client.features.RanksFeature;
import cody.bgplus.client.features.ShopFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over the server windows the mod draws itself: the shop (and its recipe previews while a
 * scan runs), /ranks and the Auction House. It runs after the altar and profile-family hooks
 * (priority 1100), and only on the client thread: the packet's first arrival on the network
 * thread passes on to vanilla, which hands it to the client thread, where this runs.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_634.class, priority = 1100)
public class MenuContainerMixin {
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$menuOpen(class_3944 packet, CallbackInfo ci) {
        if (!class_310.method_1551().method_18854()) return;
        if (ShopFeature.onPreviewOpen(packet) || RanksFeature.onOpenScreen(packet) || PartyMenuFeature.onOpenScreen(packet)
                || AuctionFeature.onOpenScreen(packet) // before the shop: a paged "(1/3)" title would match its pattern
                || ShopFeature.onOpenScreen(packet)) ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$menuContent(class_2649 packet, CallbackInfo ci) {
        if (!class_310.method_1551().method_18854()) return;
        if (ShopFeature.onPreviewContent(packet) || RanksFeature.onContent(packet) || PartyMenuFeature.onContent(packet)
                || AuctionFeature.onContent(packet)
                || ShopFeature.onContent(packet)) ci.cancel();
    }
}
