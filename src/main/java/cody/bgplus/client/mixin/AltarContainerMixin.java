package cody.bgplus.client.mixin;

import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.armory.ArmoryFeature;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.features.AltarFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts container open and content packets for the altar and armory
 * features: when the mod asked for a container, it is closed silently and its
 * contents are routed to the mod instead of showing the screen.
 */
@Environment(net.fabricmc.api.EnvType.CLIENT)
@Mixin(value = class_634.class, priority = 900)
public class AltarContainerMixin {

    /**
     * Runs at HEAD, so cancelling means no screen is ever built. Container-id capture comes first
     * and never returns; after that, the first route that matches claims the window and returns.
     */
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$altarOpen(class_3944 packet, CallbackInfo ci) {
        // Learn the real container ids while a withdraw/deposit run is open.
        if (AltarFeature.withdrawing() && AltarFeature.withdrawContainerId < 0)
            AltarFeature.withdrawContainerId = packet.method_17592();
        // An id below zero means unset, so only the first window seen during a run is recorded and
        // later windows do not overwrite it.
        if (AltarFeature.depositing() && AltarFeature.depositContainerId < 0)
            AltarFeature.depositContainerId = packet.method_17592();
        if (ArmoryFeature.withdrawing() && ArmoryFeature.withdrawContainerId < 0)
            ArmoryFeature.withdrawContainerId = packet.method_17592();
        if (ArmoryFeature.depositing() && ArmoryFeature.depositContainerId < 0)
            ArmoryFeature.depositContainerId = packet.method_17592();

        // Armory inventory scan: close silently and mark this container so
        // the content packet (below) is routed to the scan.
        if (ArmoryFeature.scanning() && ArmoryFeature.scanArmed()) {
            // Stored so the content handler below can match this window's content packet to the
            // scan.
            ArmoryFeature.scanContainerId = packet.method_17592();
            SilentReadCloser.requestClose(packet.method_17592());
            ci.cancel();
            return;
        }
        // Armory handoff: close the container silently and open the armory
        // view instead — this window never pops a screen.
        if (ArmoryFeature.consumeArmed()) {
            // Each route returns right after cancel, so only one route ever claims a window.
            SilentReadCloser.requestClose(packet.method_17592());
            ArmoryFeature.openFromArmed();
            ci.cancel();
            return;
        }
        // A linked altar opened — route to its shop instead of the container.
        String linkedCode = AltarFeature.linkedAltarCode(packet.method_17594());
        // A null code means this window is not a linked altar, and checking falls through to the
        // next route.
        if (linkedCode != null) {
            SilentReadCloser.requestClose(packet.method_17592());
            AltarFeature.openLinkedShop(linkedCode);
            ci.cancel();
            return;
        }
        // Altar inventory scan: close silently and mark this container so the
        // content packet below is routed to the scan; nothing shows on screen.
        if (AltarFeature.scanning() && AltarFeature.scanArmed()) {
            AltarFeature.scanContainerId = packet.method_17592();
            SilentReadCloser.requestClose(packet.method_17592());
            ci.cancel();
            return;
        }
        // Windows the mod did not request are taken over only with the dev toggle on, an altar
        // title and a successful registration; otherwise vanilla opens them.
        boolean armed = AltarFeature.consumeArmed();
        if (!armed) {
            // Not armed by the mod: only take over an altar-titled window when
            // the vault dev toggle is on and the last use can be registered.
            if (!DevKit.vaultEnabled() || !AltarFeature.isAltarTitle(packet.method_17594())) return;
            if (!AltarFeature.registerFromLastUse()) return;
        }
        // Links the next content packet for this id to the altar view.
        AltarFeature.pendingContainerId = packet.method_17592();
        // Close silently; the contents are handled when the content packet arrives.
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$altarContent(class_2649 packet, CallbackInfo ci) {
        // Inventory scans own their containers.
        if (AltarFeature.scanContainerId >= 0 && packet.method_11440() == AltarFeature.scanContainerId) {
            // Scan ids are checked before the pending altar id, altar scan first, then armory
            // scan.
            AltarFeature.onScanContent(packet.method_11441());
            ci.cancel();
            return;
        }
        if (ArmoryFeature.scanContainerId >= 0 && packet.method_11440() == ArmoryFeature.scanContainerId) {
            ArmoryFeature.onScanContent(packet.method_11441());
            ci.cancel();
            return;
        }
        // -1 means no altar view is pending; content for any other window goes to vanilla.
        if (AltarFeature.pendingContainerId < 0) return;
        if (packet.method_11440() != AltarFeature.pendingContainerId) return;
        // Reset before opening, so only the first content packet for this window opens the altar
        // view.
        AltarFeature.pendingContainerId = -1;
        // Cache the altar block before opening the altar view.
        AltarFeature.cacheAltarBlock(packet.method_11441());
        // Contents arrived — open the altar view at once, never show the window.
        AltarFeature.openAltar();
        ci.cancel();
    }
}
