package cody.bgplus.client.help;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Pictures for guide topics: {@code assets/bgplus/textures/help/<mediaId>.png}, with the size read
 * from the PNG header. An id with no such picture gives null, and the topic is shown without one.
 */
@Environment(EnvType.CLIENT)
public final class HelpMedia {
    private HelpMedia() {}

    /** A picture's size in pixels and its texture id. */
    public record Tex(int w, int h, class_2960 rl) {}

    private static final Map<String, Tex> cache = new HashMap<>();

    public static synchronized Tex get(String mediaId) {
        if (mediaId == null || !mediaId.matches("[a-z0-9_./-]+")) return null;
        if (cache.containsKey(mediaId)) return cache.get(mediaId);
        Tex t = null;
        String path = "textures/help/" + mediaId + ".png";
        try (InputStream in = HelpMedia.class.getResourceAsStream("/assets/bgplus/" + path)) {
            if (in != null) {
                byte[] head = in.readNBytes(24);
                // PNG: 8-byte signature, then the IHDR chunk whose first fields are width and height.
                if (head.length == 24 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
                    int w = java.nio.ByteBuffer.wrap(head, 16, 4).getInt(), h = java.nio.ByteBuffer.wrap(head, 20, 4).getInt();
                    if (w > 0 && h > 0) t = new Tex(w, h, class_2960.method_60655("bgplus", path));
                }
            }
        } catch (Exception ignored) {}
        cache.put(mediaId, t);
        return t;
    }
}
