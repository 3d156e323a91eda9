/*
 * Intercepts two client network handler methods to capture the server's "Your Professions"
 * container. When an opening packet's title matches, the open either goes to the profile menu's
 * professions tab or, while an auto-read is pending or just after the menu was dismissed, is
 * cancelled with its id kept in ProfessionTracker.pendingContainerId and a close requested. The
 * content hook then takes only the packet carrying that id, parses its items as profession slots
 * and resets the id to -1, so it relies on the open hook running first.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.PlayerMenuIntent;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileMenuFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_634.class, priority = 1000)
public class ProfessionContainerMixin {
    /**
     * Matched with contains, so a title holding this text anywhere, with extra text around it,
     * qualifies.
     */
    private static final String PROFESSIONS_TITLE = "Your Professions";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        String title = packet.method_17594().getString();
        if (!title.contains(PROFESSIONS_TITLE)) return;

        // A recent user request goes to the menu; otherwise the menu
        // opens unless an auto-read is pending or the menu was just
        // dismissed, in which case the container is read silently.
        boolean autoPending = ProfessionTracker.pendingProfessions > 0
                && System.currentTimeMillis() - ProfessionTracker.lastAutoTime < 60_000;
        // A user request wins even over a pending auto-read; ci is cancelled only when the menu
        // reports it took the packet, otherwise vanilla opens the screen as usual.
        if (PlayerMenuIntent.userRequestedRecently()) {
            ProfessionTracker.consumeProfessions();
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFESSIONS)) ci.cancel();
            return;
        }
        if (!autoPending && !PlayerMenuIntent.dismissedRecently()) {
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFESSIONS)) ci.cancel();
            return;
        }
        // Silent read: the id is stored before cancelling so the content hook can recognise the
        // matching item packet, and cancelling keeps the screen from opening.
        ProfessionTracker.consumeProfessions();

        ProfessionTracker.pendingContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        // Any negative id means no silent read is waiting, so every content packet passes to
        // vanilla untouched.
        if (ProfessionTracker.pendingContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingContainerId) return;

        // Reset before parsing, so a second content packet with the same id falls through to
        // vanilla instead of being parsed again.
        ProfessionTracker.pendingContainerId = -1;
        List<class_1799> items = packet.method_11441();
        ProfessionFeature.parseSlots(items, "profession");
        ci.cancel();
    }
}
