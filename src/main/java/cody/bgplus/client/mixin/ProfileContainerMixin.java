package cody.bgplus.client.mixin;

import cody.bgplus.client.PlayerMenuIntent;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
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
@Mixin(value = class_634.class, priority = 950)
public class ProfileContainerMixin {
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        ModConfig config = ModConfig.get();
        String title = packet.method_17594().getString();
        // Either the configured title or the PROFILE tab's title selects this hook. Both are
        // substring matches.
        if (!title.contains(config.profileScreenTitle)
                && !title.contains(ProfileMenuFeature.Tab.PROFILE.title)) return;

        // Decide whether BgPlus owns the open. A recent user request
        // gets the unified profile menu; otherwise the menu opens
        // unless an auto-read is pending or the menu was just
        // dismissed, in which case the container is read silently.
        boolean autoPending = ProfileTracker.pendingAutoReads > 0
                && System.currentTimeMillis() - ProfileTracker.lastAutoProfileTime < 60_000;
        if (PlayerMenuIntent.userRequestedRecently()) {
            // consumeAutoRead also runs when the user opened the menu, as it does on the silent
            // path.
            ProfileTracker.consumeAutoRead();
            // Not cancelled when onOpenScreen returns false, so the normal screen opens.
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFILE)) ci.cancel();
            return;
        }
        // The window is 60 000 ms from ProfileTracker.lastAutoProfileTime. This counter and
        // timestamp are separate from ProfessionTracker's.
        if (!autoPending && !PlayerMenuIntent.dismissedRecently()) {
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFILE)) ci.cancel();
            return;
        }
        ProfileTracker.consumeAutoRead();

        // The id lets the content hook below pick out this container's packet. SilentReadCloser is
        // handed the same id.
        ProfileTracker.pendingProfileContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        // Menu feature gets first crack.
        if (ProfileMenuFeature.onContent(packet)) {
            ci.cancel();
            return;
        }
        // Reached only when the menu feature declined the packet. A negative id means no profile
        // read is pending.
        if (ProfileTracker.pendingProfileContainerId < 0) return;
        if (packet.method_11440() != ProfileTracker.pendingProfileContainerId) return;

        List<class_1799> items = packet.method_11441();
        // A packet with fewer than 54 items parses nothing. It still clears the id and is
        // cancelled below.
        if (items.size() >= 54) {
            ModConfig cfg = ModConfig.get();
            // Buff slots (45-53) — only extract + parse when the buff
            // feature is on. Skipping the field write leaves
            // ProfileTracker.buffSlots[] / parsedBuffs untouched.
            if (cfg.profileBuffEnabled) {
                // Slots 45..53 go to buffSlots[0..8]. For example, slot 47 lands in buffSlots[2].
                for (int i = 0; i < 9; i++) {
                    ProfileTracker.buffSlots[i] = items.get(45 + i).method_7972();
                }
                // lastReadTime only advances when buff slots were actually read.
                ProfileTracker.lastReadTime = System.currentTimeMillis();
                ProfileTracker.parsedBuffs = ProfileFeature.parseSlots();
            }

            // Class/level slot (13), read when profession data reads
            // are wanted.
            if (ProfessionFeature.dataReadsWanted(cfg) && items.size() > 13) {
                ProfessionFeature.parseClassLevelSlot(items.get(13));
            }
        }

        // Cleared on every path past the id match, short packets included, so exactly one content
        // packet ends each silent read.
        ProfileTracker.pendingProfileContainerId = -1;
        ci.cancel();
    }
}
