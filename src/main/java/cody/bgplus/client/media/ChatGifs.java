package cody.bgplus.client.media;

import java.net.URI;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** What counts as a gif/image link in chat, and a short name for one. */
@Environment(EnvType.CLIENT)
public final class ChatGifs {
    private ChatGifs() {}

    private static final String[] HOSTS = {"tenor.com", "giphy.com", "klipy.com"};
    private static final String[] EXTS = {".gif", ".png", ".jpg", ".jpeg", ".webp"};

    /** An http(s) link on tenor, giphy or klipy, or straight to a .gif/.png/.jpg/.webp file. */
    public static boolean isGifUrl(String url) {
        if (url == null || url.isBlank() || url.trim().contains(" ")) return false;
        try {
            URI u = URI.create(url.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (!(scheme.equals("http") || scheme.equals("https")) || host.isEmpty()) return false;
            for (String h : HOSTS) if (host.equals(h) || host.endsWith("." + h)) return true;
            String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
            for (String e : EXTS) if (path.endsWith(e)) return true;
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A name from a link's last path part: "…/view/cat-dance-gif-123" gives "cat_dance"; else "gif". */
    public static String deriveName(String url) {
        String path;
        try { path = URI.create(url.trim()).getPath(); } catch (Exception e) { path = url; }
        if (path == null) path = "";
        String seg = "";
        for (String s : path.split("/")) if (!s.isBlank()) seg = s;
        seg = seg.toLowerCase(Locale.ROOT).replaceAll("\\.[a-z0-9]+$", "").replaceAll("(-gif)?-\\d+$", "");
        String name = seg.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (name.length() > 24) name = name.substring(0, 24);
        return name.isEmpty() ? "gif" : name;
    }
}
