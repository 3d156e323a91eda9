package cody.bgplus.client.voice;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.PartyMenuFeature;

import java.util.List;
import java.util.function.Consumer;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** The party's voice call. The channel is named after the party. */
@Environment(EnvType.CLIENT)
public final class PartyVoice {
    private PartyVoice() {}

    /**
     * Replaced whole and never mutated, so a reader iterating it always sees one consistent list
     * while callbacks swap in new ones.
     */
    private static volatile List<String> channelMembers = List.of();
    private static volatile long lastFetchMs = 0;
    /**
     * At most one non-forced fetch per 4 s. Calls at 0 s, 2 s and 4.5 s fetch only at 0 s and 4.5
     * s.
     */
    private static final long REFRESH_THROTTLE_MS = 4000;

    /** Trimmed party name — the voice channel name party voice uses. Empty if solo. */
    public static String partyChannelName() {
        String pn = PartyMenuFeature.partyName();
        return pn == null ? "" : pn.trim();
    }

    /** True when we're in a voice call attached to our party. */
    public static boolean inPartyVoice() {
        if (!VoiceChatFeature.inChannel()) return false;
        String want = partyChannelName();
        // Matches by name, ignoring case. A blank party name never matches, so a solo player is
        // never in party voice.
        return !want.isBlank() && want.equalsIgnoreCase(VoiceChatFeature.activeChannelName());
    }

    /** Joins (or creates then joins) the party voice channel; {@code status} gets
     *  progress/result text. First turns voice on and clears self-mute and deafen,
     *  saving the config if anything changed. */
    public static void joinPartyVoice(Consumer<String> status) {
        ModConfig c = ModConfig.get();
        if (c.communityToken.isBlank()) { status.accept("§cConnect to the community first (Settings)."); return; }
        String chanName = partyChannelName();
        if (chanName.isBlank()) { status.accept("§cYou're not in a party."); return; }
        // The config is written only when one of these flags actually changes.
        if (!c.voiceChatEnabled || c.voiceSelfMuted || c.voiceDeafened) {
            c.voiceChatEnabled = true;
            c.voiceSelfMuted = false;
            c.voiceDeafened = false;
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
        status.accept("§7Joining party voice…");
        // Join and create results are moved onto the client thread with execute before they change
        // voice state or report status.
        final class_310 mc = class_310.method_1551();
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken, list -> {
            CommunityClient.VoiceChannel existing = null;
            for (CommunityClient.VoiceChannel ch : list) {
                if (ch.name().equalsIgnoreCase(chanName)) { existing = ch; break; }
            }
            if (existing != null) {
                // nm keeps the server's spelling of the channel name.
                final String id = existing.id(), nm = existing.name();
                CommunityClient.joinVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, id, r ->
                    mc.execute(() -> {
                        // force bypasses the throttle, so the member list fills right after
                        // joining.
                        if (r.ok()) { VoiceChatFeature.joinChannel(id, nm); status.accept("§aIn party voice"); refreshMembers(true); }
                        else status.accept("§c" + (r.message().isEmpty() ? "Couldn't join party voice" : r.message()));
                    }));
            } else {
                CommunityClient.createVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername,
                    chanName, "public", newId -> mc.execute(() -> {
                        // A null or blank id means creation failed. The new channel is joined
                        // under the local party name.
                        if (newId != null && !newId.isBlank()) { VoiceChatFeature.joinChannel(newId, chanName); status.accept("§aStarted party voice"); refreshMembers(true); }
                        else status.accept("§cCouldn't start party voice");
                    }));
            }
        });
    }

    /** Leaves the call: tells the community backend, then stops local capture/playback. */
    public static void leavePartyVoice(Consumer<String> status) {
        ModConfig c = ModConfig.get();
        String id = VoiceChatFeature.activeChannelId();
        // With no channel id there is nothing to tell the backend, so only local state is cleared
        // and status gets no message.
        if (id == null || id.isBlank()) { VoiceChatFeature.leaveChannel(); return; }
        final class_310 mc = class_310.method_1551();
        CommunityClient.leaveVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, id, r ->
            mc.execute(() -> {
                // Runs whatever the backend replies, so a failed leave request still leaves
                // locally.
                VoiceChatFeature.leaveChannel();
                channelMembers = List.of();
                // status may be null here, unlike in joinPartyVoice.
                if (status != null) status.accept("§7Left party voice");
            }));
    }

    /** Refreshes the party voice channel's member list from the community backend. */
    public static void refreshMembers(boolean force) {
        // Outside party voice the cache is emptied at once, so isInCall returns false for
        // everyone.
        if (!inPartyVoice()) { channelMembers = List.of(); return; }
        long now = System.currentTimeMillis();
        if (!force && now - lastFetchMs < REFRESH_THROTTLE_MS) return;
        // The timestamp is set before the request, so a request still in flight also counts toward
        // the throttle.
        lastFetchMs = now;
        ModConfig c = ModConfig.get();
        final String want = partyChannelName();
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken, list -> {
            for (CommunityClient.VoiceChannel ch : list) {
                if (ch.name().equalsIgnoreCase(want)) { channelMembers = ch.members(); return; }
            }
            // If no channel matches, the list becomes empty.
            channelMembers = List.of();
        });
    }

    /** True if {@code memberName} is currently in the party voice call (cached, case-insensitive). */
    public static boolean isInCall(String memberName) {
        if (memberName == null) return false;
        // Reads only the cached list and never calls the network.
        for (String m : channelMembers) if (m.equalsIgnoreCase(memberName)) return true;
        return false;
    }
}
