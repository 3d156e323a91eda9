// Stand-in for Minecraft's class_4599 (the buffer storage): the immediate vertex consumer provider.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 immediate = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() { return immediate; }
}
