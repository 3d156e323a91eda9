// Stand-in for Minecraft's class_3218 (a world on the integrated server): blocks and block entities.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218(class_5321<class_1937> dimension) {
        super(dimension);
    }
}
