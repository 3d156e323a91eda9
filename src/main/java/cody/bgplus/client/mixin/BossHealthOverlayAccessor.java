/*
 * Exposes class_337's field_2060, a map keyed by UUID to class_345 values, through
 * bgplus_getEvents so mod code can read it directly.
 */
package cody.bgplus.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the boss bars the HUD shows, by id. */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public interface BossHealthOverlayAccessor {
    @Accessor("field_2060") Map<UUID, class_345> bgplus_getEvents();
}
