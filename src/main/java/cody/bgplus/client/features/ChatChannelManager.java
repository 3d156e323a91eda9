package cody.bgplus.client.features;

import cody.bgplus.client.community.AdminChatClient;
import cody.bgplus.client.community.BridgeRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The mod's own chat channels. While one is active ({@code /bgplus channel <name>}), what the
 * player types in chat goes to that channel instead of the server: {@code mod} is the admins'
 * chat ({@link AdminChatClient}), {@code discord} the community chat bridge
 * ({@link BridgeRelayClient}). {@code /bgplus channel off} returns to normal chat; leaving the
 * server does too.
 */
@Environment(EnvType.CLIENT)
public final class ChatChannelManager {
    private ChatChannelManager() {}

    /** One channel: its id, coloured label, when it can be used and how a line is sent (false = not sent). */
    public static final class Channel {
        public final String id;
        public final String label;
        private final Predicate<ModConfig> usable;
        private final String unusable;
        private final Function<String, Boolean> send;

        Channel(String id, String label, Predicate<ModConfig> usable, String unusable, Function<String, Boolean> send) {
            this.id = id; this.label = label; this.usable = usable; this.unusable = unusable; this.send = send;
        }
    }

    private static final List<Channel> CHANNELS = List.of(
            new Channel("mod", "§c[Mod Chat]",
                    c -> c.adminChatEnabled && "admin".equalsIgnoreCase(c.communityRole),
                    "Mod chat is for admins (with admin chat on in Settings ▸ Community).",
                    AdminChatClient::sendChat),
            new Channel("discord", "§9[Discord]",
                    c -> c.chatBridgeEnabled && !c.communityToken.isBlank(),
                    "The Discord bridge needs the chat bridge on and a community login (Settings ▸ Community).",
                    ChatChannelManager::sendDiscord));

    private static volatile Channel active;

    /** Routes typed chat to the active channel; leaving the server returns to normal chat. */
    public static void init() {
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            Channel ch = active;
            if (ch == null || message == null || message.isBlank()) return true;
            boolean sent = ch.send.apply(message);
            if (!sent) say("§e[Blockgame+] " + ch.label + "§e is connecting - your line was not sent, try again in a moment.");
            return false;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> active = null);
    }

    /** The channel typed chat goes to, or null for normal chat. */
    public static Channel active() {
        return active;
    }

    public static Iterable<String> ids() {
        List<String> out = new ArrayList<>();
        for (Channel c : CHANNELS) out.add(c.id);
        return out;
    }

    /** Switches channel ("off" = normal chat); answers the text to show. */
    public static String setActive(String name) {
        String id = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (id.equals("off")) {
            active = null;
            return "§7[Blockgame+] Back to normal chat.";
        }
        for (Channel c : CHANNELS) {
            if (!c.id.equals(id)) continue;
            if (!c.usable.test(ModConfig.get())) return "§c[Blockgame+] " + c.unusable;
            active = c;
            return "§a[Blockgame+] Chat now goes to " + c.label + "§a. §f/bgplus channel off§a for normal chat.";
        }
        return "§c[Blockgame+] No channel named §f" + name + "§c. Channels: §f" + String.join("§c, §f", ids());
    }

    /** A line for Discord only: up the bridge, echoed locally as the bridge shows Discord lines. */
    private static boolean sendDiscord(String message) {
        if (!BridgeRelayClient.isConnected()) return false;
        String me = ModConfig.get().communityUsername;
        BridgeRelayClient.sendGameChat(me, message, "discord");
        say("§9[Discord] §b" + me + "§7: §f" + message);
        return true;
    }

    private static void say(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
