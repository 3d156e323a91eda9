/*
 * Defines five rarity tiers, each carrying a display name, a colour and two numbers, rarityBudget
 * and setBonus, that both rise from COMMON to LEGENDARY.
 */
package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Five rarity tiers, Common -> Legendary. */
@Environment(EnvType.CLIENT)
public enum Rarity {
    COMMON("Common", 0xFFBFBFBF, 0.04, 0.1),
    UNCOMMON("Uncommon", 0xFF6FCF6F, 0.08, 0.2),
    RARE("Rare", 0xFF5F9FE9, 0.12, 0.4),
    EPIC("Epic", 0xFFB86FE9, 0.24, 0.7),
    LEGENDARY("Legendary", 0xFFE9B04D, 0.30, 1.2);

    public final String displayName;
    public final int color;

    public final double rarityBudget;
    public final double setBonus;

    Rarity(String displayName, int color, double rarityBudget, double setBonus) {
        this.displayName = displayName;
        this.color = color;
        this.rarityBudget = rarityBudget;
        this.setBonus = setBonus;
    }

    /**
     * Cached once because values() builds a fresh array on every call; every caller shares this
     * one array, so writing into it changes it for all.
     */
    public static final Rarity[] ALL = values();
}
