/*
 * Turns a stack into a RuneEntry only when it is a rune and its BGI data parses; otherwise the
 * result is empty. Stats come from every TooltipStats definition with a non-zero BGI value,
 * converted and formatted, with lore lines used only when none of those apply. The entry's key is
 * the BGI item id, or name plus rank when the id is absent.
 */
package cody.bgplus.client.rune;

import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tooltips.TooltipStats;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Reads a stack as a rune ({@link ItemTooltips#isRune}): its BGI id, name, rarity, rank
 * ({@link RuneFit#tierOf}) and stats - the BGI stat values, or the lore's "Label: value" lines
 * when the BGI data carries none.
 */
@Environment(EnvType.CLIENT)
public final class RuneParser {
    private RuneParser() {}

    public static Optional<RuneEntry> parse(class_1799 stack) {
        if (!ItemTooltips.isRune(stack)) return Optional.empty();
        // Only a successful parse binds ok; any other result type returns empty.
        if (!(BGIParser.parse(stack) instanceof BGIParseResult.BGIParseSuccess<BGIData> ok)) return Optional.empty();
        BGIData data = ok.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse("");
        String name = RuneFit.nameOf(stack);
        int rank = RuneFit.tierOf(stack);

        List<RuneEntry.Stat> stats = new ArrayList<>();
        for (TooltipStats.Def d : TooltipStats.defs().values()) {
            Double v = data.getDouble(d.name).orElse(null);
            // Missing and zero values are both skipped, so a stat of exactly 0 never appears.
            if (v != null && v != 0) stats.add(new RuneEntry.Stat(d.statName, TooltipStats.fmtValue(d, TooltipStats.convert(d.name, v))));
        }
        // The lore fallback applies only when no BGI stat was found at all.
        if (stats.isEmpty()) stats.addAll(loreStats(stack));
        // Without an id, a "Violence" rune of rank 4 gets the key "Violence|4".
        String key = itemId.isEmpty() ? name + "|" + rank : itemId;
        return Optional.of(new RuneEntry(key, name, data.getString(BGIField.RARITY).orElse(""), rank, List.copyOf(stats)));
    }

    /** "Label: value" lore lines whose value holds a number, leaving out the Tier line. */
    private static List<RuneEntry.Stat> loreStats(class_1799 stack) {
        List<RuneEntry.Stat> out = new ArrayList<>();
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return out;
        for (class_2561 line : lore.comp_2400()) {
            // Strips § colour codes: "§6Crit: §a+5%" becomes "Crit: +5%".
            String s = line.getString().replaceAll("§.", "").trim();
            int colon = s.indexOf(':');
            // Skips lines with no colon or one at the very start.
            if (colon <= 0) continue;
            // Leading non-letters go, so "• Crit Chance" becomes "Crit Chance".
            String label = s.substring(0, colon).replaceFirst("^[^A-Za-z]+", "").trim();
            String value = s.substring(colon + 1).trim();
            // A value must contain a digit, so a line like "Type: Rune" is dropped.
            if (label.isEmpty() || label.equalsIgnoreCase("Tier") || !value.matches(".*\\d.*")) continue;
            out.add(new RuneEntry.Stat(label, value));
        }
        return out;
    }
}
