// Stand-in for Minecraft's class_337 (the boss-bar HUD): the bars on screen, by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();
}
