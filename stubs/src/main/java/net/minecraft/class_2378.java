// Stand-in for Minecraft's class_2378 (registry): ids to values and back.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();
    /** Makes the value for a vanilla (minecraft:) id on first look-up, as the game has them all. */
    private final Function<class_2960, T> vanilla;

    public class_2378(Function<class_2960, T> vanilla) {
        this.vanilla = vanilla;
    }

    public synchronized T register(class_2960 id, T value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public synchronized Optional<T> method_17966(class_2960 id) {
        T v = byId.get(id);
        if (v == null && vanilla != null && "minecraft".equals(id.method_12836())) v = register(id, vanilla.apply(id));
        return Optional.ofNullable(v);
    }

    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        return method_17966(id).map(v -> new class_6880.class_6883<>(id, v));
    }

    public synchronized boolean method_10250(class_2960 id) {
        return method_17966(id).isPresent();
    }

    /** The ids registered so far. */
    public synchronized java.util.Set<class_2960> method_10235() {
        return java.util.Set.copyOf(byId.keySet());
    }

    public synchronized class_2960 method_10221(T value) {
        return ids.get(value);
    }
}
