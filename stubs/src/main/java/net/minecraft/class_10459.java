// Stand-in for Minecraft's class_10459 (the item-model condition properties by id).
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_10459 {
    private class_10459() {}

    public static final class_5699.class_10388<class_2960, MapCodec<? extends class_10460>> field_55372 = new class_5699.class_10388<>();
}
