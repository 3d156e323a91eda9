// Stand-in for Minecraft's class_2824 (the use-entity packet): which entity, how, with or without a hit position.
package net.minecraft;

public final class class_2824 implements class_2596 {
    public final class_1297 entity;
    public final boolean sneaking;
    public final class_1268 hand;
    /** The hit position relative to the entity; null for a plain interact. */
    public final class_243 at;

    private class_2824(class_1297 entity, boolean sneaking, class_1268 hand, class_243 at) {
        this.entity = entity; this.sneaking = sneaking; this.hand = hand; this.at = at;
    }

    /** Interact with the entity at a position on it. */
    public static class_2824 method_34208(class_1297 entity, boolean sneaking, class_1268 hand, class_243 at) {
        return new class_2824(entity, sneaking, hand, at);
    }

    /** Interact with the entity. */
    public static class_2824 method_34207(class_1297 entity, boolean sneaking, class_1268 hand) {
        return new class_2824(entity, sneaking, hand, null);
    }
}
