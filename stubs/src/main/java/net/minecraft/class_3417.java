// Stand-in for Minecraft's class_3417 (the sound events the mod names).
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    public static final class_6880.class_6883<class_3414> field_15015 = ref("minecraft:ui.button.click");
    public static final class_3414 field_14709 = new class_3414(class_2960.method_60654("minecraft:entity.player.levelup"));
    public static final class_3414 field_26980 = new class_3414(class_2960.method_60654("minecraft:block.amethyst_block.chime"));
    public static final class_3414 field_26982 = new class_3414(class_2960.method_60654("minecraft:block.amethyst_block.hit"));
    public static final class_3414 field_14970 = new class_3414(class_2960.method_60654("minecraft:entity.blaze.shoot"));
    public static final class_3414 field_17265 = new class_3414(class_2960.method_60654("minecraft:block.bell.use"));
    public static final class_3414 field_15197 = new class_3414(class_2960.method_60654("minecraft:entity.item.pickup"));
    public static final class_3414 field_14733 = new class_3414(class_2960.method_60654("minecraft:entity.ravager.roar"));

    /**
     * The reference is built directly from the id and the event, whereas the game registers each
     * sound event in the sound registry.
     */
    private static class_6880.class_6883<class_3414> ref(String id) {
        class_2960 rl = class_2960.method_60654(id);
        return new class_6880.class_6883<>(rl, new class_3414(rl));
    }
}
