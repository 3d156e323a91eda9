package cody.bgplus.client.loot;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Stacks for the loot tests: vanilla items and BGI custom items. */
final class LootTestItems {
    private LootTestItems() {}

    static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:" + id)).get();
    }

    static class_1799 stack(String id, int count) {
        return new class_1799(item(id), count);
    }

    /** A BGI custom item built on a vanilla base item. */
    static class_1799 custom(String baseId, String bgiItemId) {
        class_1799 s = stack(baseId, 1);
        class_2487 nbt = new class_2487().put("bgi", new class_2487().put("ITEM_ID", bgiItemId));
        s.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return s;
    }
}
