// Stand-in for Minecraft's class_3288 (a resource pack's profile): its id.
package net.minecraft;

public class class_3288 {
    private final String id;

    public class_3288(String id) { this.id = id; }

    public String method_14463() { return id; }
}
