// Stand-in for Minecraft's class_9334 (the data component types).
package net.minecraft;

/**
 * Only nine of Minecraft's component types, as bare named keys without codecs or registration.
 */
public final class class_9334 {
    private class_9334() {}

    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore");
    public static final class_9331<class_9280> field_49637 = new class_9331<>("custom_model_data");
    public static final class_9331<class_2960> field_54199 = new class_9331<>("item_model");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");
    public static final class_9331<class_9276> field_49650 = new class_9331<>("bundle_contents");
    public static final class_9331<Integer> field_50072 = new class_9331<>("max_damage");
    public static final class_9331<class_9296> field_49617 = new class_9331<>("profile");
}
