package cody.bgplus.client.armory;

import cody.bgplus.client.tooltips.ItemTooltips;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One gear piece as the Armory lists it: its BGI fingerprint, names, class and slot, tier,
 * weighted roll and stat lines.
 *
 * @param key         BGI fingerprint (one per rolled piece)
 * @param name        display name, formatting stripped
 * @param baseItemId  BGI item id
 * @param className   profession name, or the combat class name (WARRIOR, MAGE, ...)
 * @param slot        where the piece is worn or held ("Head", "Main hand", "Tool", ...)
 * @param rollPercent weighted roll 0..100, meaningful when {@code rollKnown}
 */
@Environment(EnvType.CLIENT)
public record GearItem(String key, String name, String baseItemId, String rarity, int tier,
                       String className, boolean profession, String slot,
                       int rollPercent, boolean rollKnown, List<ItemTooltips.GearStatLine> stats) {

    /** The class for display: "MINING" -> "Mining", "WARRIOR" -> "Warrior". */
    public String classLabel() {
        if (className == null || className.isBlank()) return "Gear";
        String s = className.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
