// Stand-in for Minecraft's class_5699 (codec helpers): the id-to-codec table that item-model properties register in.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5699 {
    private class_5699() {}

    public static final class class_10388<I, V> {
        private final Map<I, V> values = new LinkedHashMap<>();

        public synchronized void method_65325(I id, V value) {
            if (values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate entry for id " + id);
        }

        public synchronized V method_65322(I id) {
            return values.get(id);
        }
    }
}
