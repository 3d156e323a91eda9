// Stand-in for Minecraft's class_2248 (a block type).
package net.minecraft;

public class class_2248 {
    private final String id;
    private final boolean passable;

    public class_2248(String id, boolean passable) {
        this.id = id;
        this.passable = passable;
    }

    /**
     * A new state with no properties on each call; the game returns one shared default state.
     */
    public class_2680 method_9564() {
        return new class_2680(this, java.util.Map.of());
    }

    boolean passable() { return passable; }

    /** The block's display name, e.g. "Oak Log" for minecraft:oak_log. */
    public class_2561 method_9518() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }

    @Override public String toString() { return "minecraft:" + id; }
}
