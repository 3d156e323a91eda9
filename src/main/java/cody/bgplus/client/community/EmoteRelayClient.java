/*
 * Keeps one relay channel open only while emotes are enabled, the server allows them and the
 * network is online, and closes it otherwise. Outgoing start and stop messages go through that
 * shared channel, and incoming ones are checked here before being queued on the client with
 * mc.execute for EmotePlayerManager.
 */
package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmotePlayerManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Tells other Blockgame+ players that you emote, and plays theirs: the relay channel
 * {@code bgplus-emotes} carries {@code {"type":"emote","uuid","emote"}} (the emote's JSON) and
 * {@code {"type":"emotestop","uuid"}}.
 */
@Environment(EnvType.CLIENT)
public final class EmoteRelayClient {
    private EmoteRelayClient() {}

    private static final Gson GSON = new Gson();
    /**
     * Shared by every method here; each incoming message arrives at receive.
     */
    private static final RelayChannel RELAY = new RelayChannel("bgplus-emotes", EmoteRelayClient::receive);

    /** Call every client tick: keeps the relay open while emotes are on and allowed. */
    public static void update() {
        ModConfig c = ModConfig.get();
        if (!c.emotesEnabled || !ServerGuard.isAllowed() || !NetGuard.online()) {
            // If any condition fails, the channel closes, but only if it is open.
            if (RELAY.connected()) RELAY.close();
            return;
        }
        RELAY.ensure(c.partyRelayUrl, c.communityToken, c.communityUsername);
    }

    public static void broadcast(UUID player, Emote e) {
        if (player == null || e == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "emote");
        o.addProperty("uuid", player.toString());
        // The whole emote goes as a JSON tree, so the receiver can rebuild it with Gson.
        o.add("emote", GSON.toJsonTree(e));
        RELAY.send(o);
    }

    public static void broadcastStop(UUID player) {
        if (player == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "emotestop");
        o.addProperty("uuid", player.toString());
        RELAY.send(o);
    }

    private static void receive(JsonObject o) {
        // A missing type becomes "", which fails both checks, so the message is dropped.
        String type = o.has("type") ? o.get("type").getAsString() : "";
        if (!type.equals("emote") && !type.equals("emotestop")) return;
        UUID id;
        // A missing or malformed uuid throws here, and the message is dropped.
        try { id = UUID.fromString(o.get("uuid").getAsString()); } catch (Exception e) { return; }
        class_310 mc = class_310.method_1551();
        if (type.equals("emotestop")) { mc.execute(() -> EmotePlayerManager.stop(id)); return; }
        Emote e;
        try { e = GSON.fromJson(o.get("emote"), Emote.class); } catch (Exception ex) { return; }
        // An emote with no keyframes, such as {"clip":{"keyframes":[]}}, is ignored.
        if (e == null || e.clip == null || e.clip.keyframes == null || e.clip.keyframes.isEmpty()) return;
        mc.execute(() -> EmotePlayerManager.play(id, e));
    }
}
