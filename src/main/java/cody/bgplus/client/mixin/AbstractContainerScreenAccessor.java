package cody.bgplus.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private container-screen fields the slot-lock feature needs, so
 * the badge renderer can draw relative to the inventory slots.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {
    /**
     * The Accessor names must match the target class's field names exactly. The hovered slot is
     * null when the cursor is over no slot.
     */
    @Accessor("field_2787") @Nullable class_1735 bgplus$hoveredSlot();
    @Accessor("field_2776") int bgplus$leftPos();
    @Accessor("field_2800") int bgplus$topPos();
    @Accessor("field_2792") int bgplus$imageWidth();
}
