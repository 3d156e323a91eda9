// Stand-in for Minecraft's class_5321 (registry key): a registry's id and a value's id in it.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 value) {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");

    /** Keys are interned, as in Minecraft, so equal keys are the same object. */
    private static final java.util.Map<class_5321<?>, class_5321<?>> INTERNED = new java.util.concurrent.ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> intern(class_5321<T> key) {
        return (class_5321<T>) INTERNED.computeIfAbsent(key, k -> k);
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return intern(new class_5321<>(registry.value(), id));
    }

    public static <T> class_5321<class_2378<T>> method_29180(class_2960 id) {
        return intern(new class_5321<>(ROOT, id));
    }

    public class_2960 method_29177() {
        return value;
    }
}
