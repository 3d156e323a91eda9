// Stand-in for Minecraft's class_10482 (the item-model numeric properties by id).
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_10482 {
    private class_10482() {}

    public static final class_5699.class_10388<class_2960, MapCodec<? extends class_1800>> field_55408 = new class_5699.class_10388<>();
}
