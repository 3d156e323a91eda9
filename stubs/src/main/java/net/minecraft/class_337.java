// Stand-in for Minecraft's class_337 (the boss-bar HUD): the bars on screen, by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    /** The server shows a boss bar (the boss-bar packet's add). */
    public void show(class_345 bar) {
        field_2060.put(bar.method_5407(), bar);
    }

    /** The server removes a boss bar. */
    public void remove(UUID id) {
        field_2060.remove(id);
    }
}
