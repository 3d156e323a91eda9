// Stand-in for Minecraft's class_5455 (the world's registries): the biome registry, with every vanilla biome.
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = Map.of(
            class_7924.field_41236, new class_2378<class_1959>(id -> new class_1959()));

    @SuppressWarnings("unchecked")
    public <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
        return Optional.ofNullable((class_2378<E>) registries.get(key));
    }
}
