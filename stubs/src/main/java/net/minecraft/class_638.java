// Stand-in for Minecraft's class_638 (the client's world).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> dimension) {
        super(dimension);
        field_9236 = true;
    }

    private class_5294 effects;

    /** The sky effects of the world's dimension: the nether's, the end's, or else the overworld's. */
    public class_5294 method_28103() {
        if (effects == null) {
            String id = method_27983().method_29177().toString();
            effects = id.equals("minecraft:the_nether") ? new class_5294.class_5296()
                    : id.equals("minecraft:the_end") ? new class_5294.class_5295() : new class_5294.class_5297();
        }
        return effects;
    }

    /** The players in this world. */
    public java.util.List<class_742> method_18456() {
        java.util.List<class_742> out = new java.util.ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) out.add(p);
        return out;
    }

    /** Every entity in the world. */
    public Iterable<class_1297> method_18112() { return entities; }
}
