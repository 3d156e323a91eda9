// Stand-in for Minecraft's class_1060 (texture manager): keeps the textures registered under their ids; nothing is uploaded.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    public final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /** Registers a texture under an id, replacing any there. */
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** Drops the texture registered under an id. */
    public void method_4615(class_2960 id) {
        textures.remove(id);
    }
}
