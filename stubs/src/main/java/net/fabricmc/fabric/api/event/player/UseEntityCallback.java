// Stand-in for Fabric API's UseEntityCallback: fired when the player uses (right-clicks) an entity.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

@FunctionalInterface
public interface UseEntityCallback {
    /** Listeners run in order; the first that does not pass decides. */
    Event<UseEntityCallback> EVENT = new Event<>(listeners -> (player, world, hand, entity, hit) -> {
        for (UseEntityCallback l : listeners) {
            class_1269 r = l.interact(player, world, hand, entity, hit);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
