// Stand-in for Minecraft's class_10460 (an item-model condition property).
package net.minecraft;

import com.mojang.serialization.MapCodec;

public interface class_10460 {
    boolean method_65638(class_1799 stack, class_638 world, class_1309 entity, int seed, class_811 displayContext);

    MapCodec<? extends class_10460> method_65637();
}
