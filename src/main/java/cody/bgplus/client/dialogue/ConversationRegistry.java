package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;

/**
 * The NPC conversations: the ones shipped in {@code assets/bgplus/dialogue/conversations.json},
 * then the player's own in {@code bgplus/dialogue/conversations/<id>.json} (the same id replaces a
 * shipped one). An NPC is matched by its skin hash, else by its shown name (and entity type when
 * the conversation names one).
 */
@Environment(EnvType.CLIENT)
public final class ConversationRegistry {
    private ConversationRegistry() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String BUNDLED = "/assets/bgplus/dialogue/conversations.json";
    private static Map<String, Conversation> byId;

    static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("conversations");
    }

    private static Map<String, Conversation> all() {
        if (byId == null) load();
        return byId;
    }

    private static void load() {
        byId = new LinkedHashMap<>();
        try (InputStream in = ConversationRegistry.class.getResourceAsStream(BUNDLED)) {
            if (in != null) {
                List<Conversation> l = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<List<Conversation>>() {}.getType());
                if (l != null) for (Conversation c : l) if (c != null && c.id != null) byId.put(c.id, c);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read shipped conversations: {}", e.toString());
        }
        Path d = dir();
        if (Files.isDirectory(d)) {
            try (Stream<Path> s = Files.list(d)) {
                for (Path p : s.filter(x -> x.toString().endsWith(".json")).sorted().toList()) {
                    try {
                        Conversation c = GSON.fromJson(Files.readString(p), Conversation.class);
                        if (c != null && c.id != null) byId.put(c.id, c);
                    } catch (Exception e) {
                        BlockgamePlus.LOGGER.warn("Could not read conversation {}: {}", p.getFileName(), e.toString());
                    }
                }
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("Could not list conversations: {}", e.toString());
            }
        }
    }

    /** Re-read every conversation; returns how many have a trigger (a name or a skin hash). */
    public static synchronized int reload() {
        load();
        int n = 0;
        for (Conversation c : byId.values()) {
            if (c.trigger != null && (notBlank(c.trigger.name) || notBlank(c.trigger.skinHash))) n++;
        }
        return n;
    }

    /** The conversation for a used entity, or null (also null while NPC dialogue is off). */
    public static synchronized Conversation forEntity(class_1297 e) {
        if (e == null || !ModConfig.get().npcDialogueEnabled) return null;
        NpcInspector.Capture cap = NpcInspector.capture(e);
        if (cap == null) return null;
        return match(cap.name(), cap.skinHash(), cap.entityType());
    }

    /** The saved conversation for a captured NPC, or null. */
    public static synchronized Conversation forCapture(String name, String skinHash, boolean isPlayer) {
        return match(name, skinHash, isPlayer ? null : "");
    }

    /**
     * Skin hash first, then name. {@code type} null = a player-shaped NPC; "" = some entity whose
     * type is not known; otherwise a conversation naming an entity type must name this one.
     */
    private static Conversation match(String name, String skinHash, String type) {
        if (notBlank(skinHash)) {
            for (Conversation c : all().values())
                if (c.trigger != null && skinHash.equalsIgnoreCase(nz(c.trigger.skinHash))) return c;
        }
        String n = strip(name);
        if (n.isEmpty()) return null;
        for (Conversation c : all().values()) {
            if (c.trigger == null || !n.equalsIgnoreCase(strip(c.trigger.name))) continue;
            if (type != null && !type.isEmpty() && c.entityType != null && !c.entityType.equals(type)) continue;
            if (type == null && notBlank(c.entityType)) continue;
            return c;
        }
        return null;
    }

    /** An id not yet used, made from {@code base} (lower case, a-z 0-9 _), with _2, _3… added. */
    public static synchronized String uniqueId(String base) {
        String id = base == null ? "" : base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        if (id.isEmpty()) id = "npc";
        String out = id;
        for (int i = 2; all().containsKey(out); i++) out = id + "_" + i;
        return out;
    }

    /** Save (or replace) a conversation in the player's folder. */
    public static synchronized boolean save(Conversation c) {
        if (c == null || !notBlank(c.id)) return false;
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve(c.id + ".json"), GSON.toJson(c));
            all().put(c.id, c);
            return true;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not save conversation {}: {}", c.id, e.toString());
            return false;
        }
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }
    private static String nz(String s) { return s == null ? "" : s.trim(); }
    private static String strip(String s) { return s == null ? "" : s.replaceAll("§.", "").trim(); }
}
