package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * Text emotes: a {@code :name:} the player types in chat is expanded to its text when the line is
 * sent ({@link ModConfig#chatEmotesEnabled}). Unknown names are left as typed, so community image
 * emotes ({@code :name:} too) pass through untouched.
 */
@Environment(EnvType.CLIENT)
public class ChatEmotesFeature {
    private static final Pattern TOKEN = Pattern.compile(":([a-z0-9_]+):");
    private static final Map<String, String> EMOTES = new LinkedHashMap<>();
    static {
        EMOTES.put("shrug", "¯\\_(ツ)_/¯");
        EMOTES.put("tableflip", "(╯°□°)╯︵ ┻━┻");
        EMOTES.put("unflip", "┬─┬ノ( º _ ºノ)");
        EMOTES.put("lenny", "( ͡° ͜ʖ ͡°)");
        EMOTES.put("disapprove", "ಠ_ಠ");
        EMOTES.put("heart", "❤");
        EMOTES.put("star", "★");
        EMOTES.put("sword", "⚔");
        EMOTES.put("skull", "☠");
        EMOTES.put("check", "✔");
        EMOTES.put("cross", "✘");
        EMOTES.put("music", "♫");
        EMOTES.put("sun", "☀");
        EMOTES.put("smile", "☺");
    }

    public void register() {
        ClientSendMessageEvents.MODIFY_CHAT.register(message ->
                ModConfig.get().chatEmotesEnabled ? expand(message) : message);
    }

    /** The emote names, in display order. */
    public static Iterable<String> names() {
        return EMOTES.keySet();
    }

    /** {@code message} with each known {@code :name:} replaced by its emote. */
    static String expand(String message) {
        if (message == null || message.indexOf(':') < 0) return message;
        Matcher m = TOKEN.matcher(message);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = EMOTES.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(e != null ? e : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
