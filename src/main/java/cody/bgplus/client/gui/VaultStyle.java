package cody.bgplus.client.gui;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Look shared by the vault screens (Armory, Rune Library): rarity colours and the scroll thumb. */
@Environment(EnvType.CLIENT)
public final class VaultStyle {
    private VaultStyle() {}

    /** ARGB colour of an item rarity name (any case); grey for an unknown or missing one. */
    public static int rarityColor(String rarity) {
        if (rarity == null) return 0xFFAAAAAA;
        return switch (rarity.trim().toUpperCase(Locale.ROOT)) {
            case "COMMON" -> 0xFFFFFFFF;
            case "UNCOMMON" -> 0xFF55FF55;
            case "RARE" -> 0xFF5599FF;
            case "EPIC" -> 0xFFB86FE9;
            case "LEGENDARY" -> 0xFFFFAA00;
            case "MYTHIC", "MYTHICAL" -> 0xFFFF5555;
            default -> 0xFFAAAAAA;
        };
    }

    /**
     * A 2-pixel scroll thumb in the band top..bottom at x, sized to the visible share and placed by
     * scroll / maxScroll. Nothing is drawn when there is nothing to scroll.
     */
    public static void scrollbar(class_332 g, int x, int top, int bottom, int scroll, int maxScroll, int color) {
        int band = bottom - top;
        if (maxScroll <= 0 || band <= 0) return;
        int thumb = Math.max(12, band * band / (band + maxScroll));
        int y = top + (int) ((long) (band - thumb) * Math.min(scroll, maxScroll) / maxScroll);
        g.method_25294(x, y, x + 2, y + thumb, color);
    }
}
