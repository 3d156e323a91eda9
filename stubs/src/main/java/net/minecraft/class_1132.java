// Stand-in for Minecraft's class_1132 (the integrated, single-player server): its worlds by dimension.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1132 {
    public final Map<class_5321<class_1937>, class_3218> worlds = new HashMap<>();

    public class_3218 method_3847(class_5321<class_1937> dimension) { return worlds.get(dimension); }
}
