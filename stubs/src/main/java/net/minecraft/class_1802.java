// Stand-in for Minecraft's class_1802 (vanilla items): the items the mod names.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8871 = item("minecraft:stick");
    public static final class_1792 field_8397 = item("minecraft:gold_nugget");
    public static final class_1792 field_8695 = item("minecraft:gold_ingot");
    public static final class_1792 field_8494 = item("minecraft:gold_block");
    public static final class_1792 field_33402 = item("minecraft:raw_gold");
    public static final class_1792 field_8463 = item("minecraft:golden_apple");
    public static final class_1792 field_8825 = item("minecraft:golden_axe");
    public static final class_1792 field_8367 = item("minecraft:enchanted_golden_apple");
    public static final class_1792 field_22020 = item("minecraft:netherite_ingot");
    public static final class_1792 field_8071 = item("minecraft:golden_carrot");
    public static final class_1792 field_8557 = item("minecraft:clock");
    public static final class_1792 field_8258 = item("minecraft:red_bed");
    public static final class_1792 field_8614 = item("minecraft:phantom_membrane");
    public static final class_1792 field_8390 = item("minecraft:blue_bed");
    public static final class_1792 field_37523 = item("minecraft:sculk");
    public static final class_1792 field_8153 = item("minecraft:feather");
    public static final class_1792 field_8073 = item("minecraft:rabbit_foot");
    public static final class_1792 field_8719 = item("minecraft:lead");
    public static final class_1792 field_8251 = item("minecraft:compass");
    public static final class_1792 field_8777 = item("minecraft:slime_ball");
    public static final class_1792 field_8378 = item("minecraft:fishing_rod");
    public static final class_1792 field_8106 = item("minecraft:chest");
    public static final class_1792 field_39057 = item("minecraft:goat_horn");
    public static final class_1792 field_43193 = item("minecraft:sniffer_egg");
    public static final class_1792 field_8479 = item("minecraft:sugar");
    public static final class_1792 field_27070 = item("minecraft:spyglass");
    public static final class_1792 field_8449 = item("minecraft:ender_eye");
    public static final class_1792 field_8091 = item("minecraft:wooden_sword");
    public static final class_1792 field_8371 = item("minecraft:iron_sword");
    public static final class_1792 field_8183 = item("minecraft:blaze_powder");
    public static final class_1792 field_8862 = item("minecraft:golden_helmet");
    public static final class_1792 field_8070 = item("minecraft:ghast_tear");
    public static final class_1792 field_8529 = item("minecraft:book");
    public static final class_1792 field_8466 = item("minecraft:ender_chest");
    public static final class_1792 field_8288 = item("minecraft:totem_of_undying");
    public static final class_1792 field_22022 = item("minecraft:netherite_sword");
    public static final class_1792 field_8791 = item("minecraft:wither_skeleton_skull");
    public static final class_1792 field_27063 = item("minecraft:amethyst_shard");
    public static final class_1792 field_27069 = item("minecraft:amethyst_cluster");
    public static final class_1792 field_8687 = item("minecraft:emerald");
    public static final class_1792 field_8787 = item("minecraft:diamond_ore");
    public static final class_1792 field_8137 = item("minecraft:fire_charge");
    public static final class_1792 field_38746 = item("minecraft:echo_shard");
    public static final class_1792 field_8207 = item("minecraft:nether_star");
    public static final class_1792 field_8575 = item("minecraft:player_head");
    public static final class_1792 field_8407 = item("minecraft:paper");
    public static final class_1792 field_8204 = item("minecraft:filled_map");
    public static final class_1792 field_8857 = item("minecraft:comparator");
    public static final class_1792 field_27023 = item("minecraft:bundle");

    private class_1802() {}

    /**
     * Unlike the game's item list, which registers each item it declares, this stub only looks
     * each id up in a registry, and the Optional's get() throws NoSuchElementException if the
     * lookup finds nothing. It declares just these items, not the game's full set.
     */
    private static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_60654(id)).get();
    }
}
