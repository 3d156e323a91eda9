// Stand-in for Minecraft's class_638 (the client's world).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> dimension) {
        super(dimension);
    }
}
