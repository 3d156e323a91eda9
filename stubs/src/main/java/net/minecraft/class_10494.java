// Stand-in for Minecraft's class_10494 (an item-model select property): picks a model case by a value read off the stack.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface class_10494<T> {
    T method_65676(class_1799 stack, class_638 world, class_1309 entity, int seed, class_811 displayContext);

    class_10495<? extends class_10494<T>, T> method_65674();

    record class_10495<P extends class_10494<T>, T>(MapCodec<P> propertyCodec, Codec<T> valueCodec) {
        public static <P extends class_10494<T>, T> class_10495<P, T> method_65686(MapCodec<P> propertyCodec, Codec<T> valueCodec) {
            return new class_10495<>(propertyCodec, valueCodec);
        }
    }
}
