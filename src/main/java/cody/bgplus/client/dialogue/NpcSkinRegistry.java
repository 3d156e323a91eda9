/*
 * Builds a map from NPC name or skin hash to skin file. It reads a JSON object bundled in the
 * mod's resources first and then one in the game directory, so on a shared key the player's entry
 * replaces the shipped one. reload clears and rebuilds the map on each call and is the only code
 * that fills it. A missing or unreadable source is skipped with a warning.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * NPC skin replacements (setting npcSkinReplaceEnabled): NPC name or skin hash → skin file, from
 * the shipped {@code assets/bgplus/dialogue/npc_skins.json} and the player's
 * {@code bgplus/dialogue/npc-skins.json} (which wins on the same key).
 */
@Environment(EnvType.CLIENT)
public final class NpcSkinRegistry {
    private NpcSkinRegistry() {}

    private static final Type MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final Map<String, String> skins = new LinkedHashMap<>();

    /** Re-read the mappings; returns how many there are. */
    public static synchronized int reload() {
        // Clearing first means an entry deleted from either file is gone after the reload instead
        // of lingering.
        skins.clear();
        Gson gson = new Gson();
        try (InputStream in = NpcSkinRegistry.class.getResourceAsStream("/assets/bgplus/dialogue/npc_skins.json")) {
            if (in != null) putAll(gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), MAP));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read shipped NPC skins: {}", e.toString());
        }
        Path f = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("npc-skins.json");
        try {
            if (Files.exists(f)) putAll(gson.fromJson(Files.readString(f), MAP));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("Could not read npc-skins.json: {}", e.toString());
        }
        return skins.size();
    }

    private static void putAll(Map<String, String> m) {
        if (m == null) return;
        // Keys are trimmed and lower-cased, so keys that differ only in case or surrounding
        // spaces, such as " Bob " and "bob", land on the same entry and the later one wins. A null
        // or blank key or value is skipped.
        m.forEach((k, v) -> { if (k != null && v != null && !k.isBlank() && !v.isBlank()) skins.put(k.trim().toLowerCase(java.util.Locale.ROOT), v.trim()); });
    }
}
