// Stand-in for Minecraft's class_636 (client interaction manager): slot clicks act on the open menu.
package net.minecraft;

public class class_636 {
    public void method_2906(int syncId, int slotId, int button, class_1713 action, class_1657 player) {
        class_1703 menu = player.field_7512;
        if (menu == null || menu.field_7763 != syncId || slotId < 0 || slotId >= menu.field_7761.size()) return;
        System.out.println("[slot click] " + slotId + " button " + button + " " + action);
        if (action == class_1713.field_7794) menu.quickMove(slotId);
    }

    /** Uses the item in the hand (a right click in the air), as the game asks the server to. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        System.out.println("[use item] " + hand);
        itemUses++;
        return class_1269.field_5811;
    }

    /** How many times an item use was sent. */
    public int itemUses;

    /** The blocks used (right-clicked), as the game asks the server to. */
    public final java.util.List<class_2338> blockUses = new java.util.ArrayList<>();

    /** Uses a block: Fabric API's UseBlockCallback runs first; unless a listener decides, the use goes to the server. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_1269 r = net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.invoker().interact(player, player.method_37908(), hand, hit);
        if (r != class_1269.field_5811) return r;
        System.out.println("[use block] " + hit.method_17777());
        blockUses.add(hit.method_17777());
        return class_1269.field_5811;
    }

    /** Uses an entity: Fabric API's UseEntityCallback runs first; unless a listener decides, the use goes to the server. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        class_1269 r = net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                .interact(player, player.method_37908(), hand, entity, new class_3966(entity));
        if (r != class_1269.field_5811) return r;
        System.out.println("[use entity] " + entity.method_5476().getString());
        return class_1269.field_5811;
    }
}
