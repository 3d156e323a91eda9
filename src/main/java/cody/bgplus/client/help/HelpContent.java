package cody.bgplus.client.help;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The guide's topics: {@code assets/bgplus/help/topics.json} shipped with the mod (a list of
 * {@link HelpEntry}), with any topics the help server sends ({@link HelpSync}) laid over it by id.
 * Siblings are ordered by {@link HelpEntry#order}, then title.
 */
@Environment(EnvType.CLIENT)
public final class HelpContent {
    private HelpContent() {}

    private static final Gson GSON = new Gson();
    private static Map<String, HelpEntry> byId;

    private static synchronized Map<String, HelpEntry> map() {
        if (byId == null) {
            byId = new LinkedHashMap<>();
            try (InputStream in = HelpContent.class.getResourceAsStream("/assets/bgplus/help/topics.json")) {
                if (in != null) merge(GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<List<HelpEntry>>() {}.getType()));
            } catch (Exception e) {
                cody.bgplus.BlockgamePlus.LOGGER.warn("[Blockgame+] Help topics unreadable: {}", e.toString());
            }
        }
        return byId;
    }

    /** Adds topics, replacing any with the same id; entries without an id are skipped. */
    static synchronized void merge(List<HelpEntry> entries) {
        Map<String, HelpEntry> m = byId == null ? map() : byId;
        if (entries == null) return;
        for (HelpEntry e : entries) if (e != null && e.id != null && !e.id.isBlank()) m.put(e.id, e);
    }

    private static final Comparator<HelpEntry> ORDER =
            Comparator.<HelpEntry>comparingInt(e -> e.order).thenComparing(e -> e.title == null ? "" : e.title);

    public static synchronized List<HelpEntry> all() {
        List<HelpEntry> out = new ArrayList<>(map().values());
        out.sort(ORDER);
        return out;
    }

    public static synchronized HelpEntry byId(String id) {
        return id == null ? null : map().get(id);
    }

    /** Top-level topics: no parent, or a parent that does not exist. */
    public static synchronized List<HelpEntry> roots() {
        List<HelpEntry> out = new ArrayList<>();
        for (HelpEntry e : all()) if (e.parent == null || e.parent.isBlank() || !map().containsKey(e.parent)) out.add(e);
        return out;
    }

    public static synchronized List<HelpEntry> children(String id) {
        List<HelpEntry> out = new ArrayList<>();
        if (id == null) return out;
        for (HelpEntry e : all()) if (id.equals(e.parent)) out.add(e);
        return out;
    }

    public static synchronized boolean hasChildren(String id) {
        return !children(id).isEmpty();
    }

    /** The parent ids of a topic, nearest first; stops at a missing parent or a cycle. */
    public static synchronized List<String> ancestors(String id) {
        List<String> out = new ArrayList<>();
        HelpEntry e = byId(id);
        while (e != null && e.parent != null && !e.parent.isBlank() && !out.contains(e.parent) && !e.parent.equals(id)) {
            out.add(e.parent);
            e = byId(e.parent);
        }
        return out;
    }
}
