package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Chat notices for the social features: a direct message or a friend request that arrives while
 * playing is announced in chat. The community server is asked every 30 seconds while
 * {@code socialEnabled} and {@code socialNotificationsEnabled} are on and a login is set; the first
 * answer after joining only sets what counts as already seen (the join sync reports waiting
 * friend requests itself).
 */
@Environment(EnvType.CLIENT)
public final class SocialNotifier {
    private SocialNotifier() {}

    private static final long POLL_MS = 30_000L;
    private static long lastPollMs = 0;
    /** Newest DM time seen; -1 until the first answer. */
    private static long lastDmMs = -1;
    /** Incoming friend requests seen; null until the first answer. */
    private static Set<String> knownRequests = null;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.socialEnabled || !cfg.socialNotificationsEnabled || cfg.communityToken.isBlank()
                    || mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            long now = System.currentTimeMillis();
            if (lastPollMs != 0 && now - lastPollMs < POLL_MS) return;
            lastPollMs = now;
            CommunityClient.fetchDms(cfg.communityEndpointUrl, cfg.communityToken, l -> mc.execute(() -> onDms(mc, l)));
            CommunityClient.fetchFriends(cfg.communityEndpointUrl, cfg.communityToken, f -> mc.execute(() -> onFriends(mc, f)));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            lastPollMs = 0; lastDmMs = -1; knownRequests = null;
        });
    }

    static void onDms(class_310 mc, List<CommunityClient.Dm> dms) {
        String me = ModConfig.get().communityUsername;
        long newest = Math.max(lastDmMs, 0);
        for (CommunityClient.Dm d : dms) {
            if (d.to() == null || !d.to().equalsIgnoreCase(me)) continue;
            if (lastDmMs >= 0 && d.timeMs() > lastDmMs && mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470("§d[DM] §f" + d.from() + "§7: §f" + d.message()
                        + " §8(/bgplus msg " + d.from() + " ...)"), false);
            newest = Math.max(newest, d.timeMs());
        }
        lastDmMs = newest;
    }

    static void onFriends(class_310 mc, CommunityClient.Friends f) {
        Set<String> now = new HashSet<>(f.incoming());
        if (knownRequests != null && mc.field_1724 != null) {
            for (String from : f.incoming())
                if (!knownRequests.contains(from))
                    mc.field_1724.method_7353(class_2561.method_43470("§b[Blockgame+] §f" + from
                            + "§7 sent you a friend request. §f/bgplus friends§7 to answer."), false);
        }
        knownRequests = now;
    }
}
