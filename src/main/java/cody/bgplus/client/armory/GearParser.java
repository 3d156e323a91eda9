package cody.bgplus.client.armory;

import cody.bgplus.client.tooltips.ItemTooltips;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_1799;
import net.minecraft.class_9334;

/**
 * Reads a stack as Armory gear: BGI gear with a fingerprint that is not a rune, scored the way
 * the tooltip scores it ({@link ItemTooltips#scoreStack}).
 */
@Environment(EnvType.CLIENT)
public final class GearParser {
    private GearParser() {}

    public static boolean isGear(class_1799 stack) { return parse(stack).isPresent(); }

    public static Optional<GearItem> parse(class_1799 stack) {
        if (stack == null || stack.method_7960() || ItemTooltips.isRune(stack)) return Optional.empty();
        ItemTooltips.GearScore s = ItemTooltips.scoreStack(stack);
        // Without a fingerprint a piece can't be told apart from its copies, so it is not vault gear.
        if (s == null || s.key() == null) return Optional.empty();
        boolean known = s.rollKnown();
        return Optional.of(new GearItem(s.key(), s.name(), s.itemId(), s.rarity(), s.tier(), s.className(),
                s.profession(), slotOf(stack, s.profession()),
                known ? (int) Math.round(s.roll01() * 100.0) : 0, known, s.stats()));
    }

    /** The equippable slot, else "Tool" for profession gear and "Weapon" for the rest. */
    private static String slotOf(class_1799 stack, boolean profession) {
        class_10192 eq = stack.method_57824(class_9334.field_54196);
        if (eq != null && eq.comp_3174() != null) {
            return switch (eq.comp_3174()) {
                case field_6169 -> "Head";
                case field_6174 -> "Chest";
                case field_6172 -> "Legs";
                case field_6166 -> "Feet";
                case field_6171 -> "Off hand";
                default -> "Main hand";
            };
        }
        return profession ? "Tool" : "Weapon";
    }
}
