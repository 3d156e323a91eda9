// Stand-in for Minecraft's class_746 (the local player): sends to the server through its network handler.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_634 field_3944 = new class_634();
}
