package cody.bgplus.client.media;

import cody.bgplus.client.community.CommunityClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The community's approved image emotes ({@code :name:} in chat), as last fetched. */
@Environment(EnvType.CLIENT)
public final class ImageEmotes {
    private ImageEmotes() {}

    private static final Map<String, CommunityClient.ImageEmote> byName = new LinkedHashMap<>();

    /** Replace the whole set. */
    public static synchronized void setAll(List<CommunityClient.ImageEmote> list) {
        byName.clear();
        if (list == null) return;
        for (CommunityClient.ImageEmote e : list)
            if (e != null && e.name() != null) byName.put(e.name().toLowerCase(Locale.ROOT), e);
    }

    /** Names in the order the server gave them. */
    public static synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (CommunityClient.ImageEmote e : byName.values()) out.add(e.name());
        return out;
    }

    /** All image emotes. */
    public static synchronized List<CommunityClient.ImageEmote> all() { return new ArrayList<>(byName.values()); }
}
