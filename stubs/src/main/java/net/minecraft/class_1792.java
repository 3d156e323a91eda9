// Stand-in for Minecraft's class_1792 (item type). Its display name is the id's path in title case.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    @Override public class_1792 method_8389() { return this; }

    /** The display name, e.g. "Wheat Seeds" for minecraft:wheat_seeds. */
    public class_2561 name() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.method_12832().split("[_/]")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }

    /** Stand-in for the item tooltip context (class_1792.class_9635). */
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() {};
    }

    @Override public String toString() { return id.toString(); }
}
