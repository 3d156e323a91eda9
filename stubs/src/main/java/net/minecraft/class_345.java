// Stand-in for Minecraft's class_345 (a boss bar the client shows).
package net.minecraft;

import java.util.UUID;

public class class_345 extends class_1259 {
    public class_345(UUID uuid, class_2561 name, float percent) {
        super(uuid, name);
        method_5408(percent);
    }
}
