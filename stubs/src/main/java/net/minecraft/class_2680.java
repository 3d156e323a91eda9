// Stand-in for Minecraft's class_2680 (block state): a block with property values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Object> values;

    public class_2680(class_2248 block, Map<class_2769<?>, Object> values) {
        this.block = block;
        this.values = new HashMap<>(values);
    }

    /**
     * Minecraft throws for a property the block lacks and shares one state per combination; this
     * adds it and builds a new object.
     */
    public <T> class_2680 with(class_2769<T> property, T value) {
        class_2680 s = new class_2680(block, values);
        s.values.put(property, value);
        return s;
    }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 b) { return block == b; }

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T method_11654(class_2769<T> property) {
        T v = (T) values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property.name() + " as it does not exist in " + block);
        return v;
    }

    /**
     * Only this one block counts as air here; Minecraft's is also true for cave and void air.
     */
    public boolean method_26215() { return block == class_2246.field_10124; }

    public boolean method_45474() { return block.passable(); }
}
