package cody.bgplus.client.community;

import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Shares gifs with other Blockgame+ players over the relay channel {@code bgplus-gifs}
 * ({@code {"type":"gif","path","w","h","name"}}) and shows gifs in chat, yours and theirs.
 * The relay opens on the first send.
 */
@Environment(EnvType.CLIENT)
public final class GifRelayClient {
    private GifRelayClient() {}

    private static final RelayChannel RELAY = new RelayChannel("bgplus-gifs", GifRelayClient::receive);

    /** Send a resolved gif; false while the relay is not connected yet (it is then opened). */
    public static boolean sendGif(String path, int w, int h, String name) {
        ModConfig c = ModConfig.get();
        if (!RELAY.connected()) {
            RELAY.ensure(c.partyRelayUrl, c.communityToken, c.communityUsername);
            return false;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "gif");
        o.addProperty("path", path);
        o.addProperty("w", w);
        o.addProperty("h", h);
        o.addProperty("name", name);
        return RELAY.send(o);
    }

    /** Show a gif in chat from {@code username}, with the command that saves it. */
    public static void show(String username, String path, int w, int h, String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !ModConfig.get().chatGifEnabled || path == null) return;
        String id = GifResolveClient.register(path, new GifResolveClient.Res(path, w, h));
        String nm = name == null || name.isBlank() ? "gif" : name;
        mc.field_1724.method_7353(class_2561.method_43470("§b[GIF] §f" + (username == null || username.isBlank() ? "?" : username)
                + "§7: §f" + nm + " §8(" + w + "×" + h + ") §7save: §f/bgplus gif savetoken " + id + " " + nm), false);
    }

    private static void receive(JsonObject o) {
        if (!o.has("type") || !o.get("type").getAsString().equals("gif") || !o.has("path")) return;
        String user = o.has("username") ? o.get("username").getAsString() : "";
        String path = o.get("path").getAsString();
        int w = o.has("w") ? o.get("w").getAsInt() : 0, h = o.has("h") ? o.get("h").getAsInt() : 0;
        String name = o.has("name") ? o.get("name").getAsString() : "";
        class_310.method_1551().execute(() -> show(user, path, w, h, name));
    }
}
