// Stand-in for Minecraft's class_2248 (a block type).
package net.minecraft;

public class class_2248 {
    private final String id;
    private final boolean passable;

    public class_2248(String id, boolean passable) {
        this.id = id;
        this.passable = passable;
    }

    public class_2680 method_9564() {
        return new class_2680(this, java.util.Map.of());
    }

    boolean passable() { return passable; }

    @Override public String toString() { return "minecraft:" + id; }
}
