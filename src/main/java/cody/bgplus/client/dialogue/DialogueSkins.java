package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Portrait skins. A skin {@code file} is a texture shipped in {@code assets/bgplus/textures/npc/};
 * a skin given only by URL or player name has no texture here (the dialogue then draws the live
 * NPC's own skin, or the default one).
 */
@Environment(EnvType.CLIENT)
public final class DialogueSkins {
    private DialogueSkins() {}

    /** The texture for a skin reference, or null when there is none. */
    public static class_2960 resolve(Conversation.SkinRef ref) {
        if (ref == null || ref.file == null || ref.file.isBlank()) return null;
        String file = ref.file.trim();
        if (!file.matches("[a-z0-9_./-]+") || file.contains("..")) return null;
        String path = "textures/npc/" + file;
        if (DialogueSkins.class.getResource("/assets/bgplus/" + path) == null) return null;
        return class_2960.method_60655("bgplus", path);
    }
}
