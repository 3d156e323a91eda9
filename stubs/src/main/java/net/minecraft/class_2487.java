// Stand-in for Minecraft's class_2487 (NBT compound): named values (strings, numbers, booleans, lists, byte arrays, compounds).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The value under the key, or null. */
    public Object method_10580(String key) {
        return values.get(key);
    }

    public class_2487 put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> asMap() {
        return java.util.Collections.unmodifiableMap(values);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, v instanceof class_2487 c ? c.method_10553() : v));
        return copy;
    }

    /** The byte array under the key, or an empty one. */
    public byte[] method_10547(String key) {
        return get(key) instanceof class_2479 b ? b.method_10521() : new byte[0];
    }

    public void method_10570(String key, byte[] value) {
        put(key, new class_2479(value));
    }
}
