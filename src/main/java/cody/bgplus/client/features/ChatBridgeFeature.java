package cody.bgplus.client.features;

import cody.bgplus.client.community.BridgeRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * The community chat bridge: keeps {@link BridgeRelayClient} linked while it is wanted (the client
 * checks the setting, the server and the login itself) and sends the players' chat lines seen in
 * game up to it for Discord. Local-channel lines go only with {@link ModConfig#chatBridgeLocal}.
 * Discord's lines come back through the client, shown as {@code [Discord]}.
 */
@Environment(EnvType.CLIENT)
public class ChatBridgeFeature {
    /** A player's chat line: optional {@code [tags]} (the first names the channel), the name, then the text. */
    private static final Pattern LINE = Pattern.compile(
            "^(?:\\[([^\\]]{1,16})\\]\\s*)?(?:\\[[^\\]]*\\]\\s*)*<?([A-Za-z0-9_]{3,16})>?\\s*(?::|»|>)\\s*(.+)$");
    private static final Pattern CODES = Pattern.compile("§.");
    private static final Set<String> LOCAL = Set.of("l", "lc", "local");

    private int ticks;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Once a second is enough: the client throttles its own connects and heartbeats.
            if (++ticks % 20 != 0) return;
            ModConfig c = ModConfig.get();
            BridgeRelayClient.update(c.communityToken, c.communityUsername);
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) relay(message.getString());
        });
    }

    /** Sends one game chat line up the bridge; true when it was a player's line that went. */
    static boolean relay(String line) {
        if (!BridgeRelayClient.isConnected() || line == null) return false;
        Matcher m = LINE.matcher(CODES.matcher(line).replaceAll("").trim());
        if (!m.matches()) return false;
        String chan = m.group(1) == null ? "global" : m.group(1).trim().toLowerCase(Locale.ROOT);
        if (LOCAL.contains(chan) && !ModConfig.get().chatBridgeLocal) return false;
        BridgeRelayClient.sendGameChat(m.group(2), m.group(3).trim(), chan);
        return true;
    }
}
