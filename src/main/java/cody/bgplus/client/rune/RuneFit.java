package cody.bgplus.client.rune;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tooltips.StatTiers;
import cody.bgplus.client.tooltips.TooltipStats;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/** Theme-relative rune-vs-gear scoring.
 *
 *  A piece is classified into a {@link StatTiers.Theme}; each of a Rune's stats is then scored by its
 *  tier in that theme: primary stats add the configured primary weight, secondary stats the secondary
 *  weight, and everything else counts as incidental. Client-only. */
@Environment(EnvType.CLIENT)
public final class RuneFit {
    private RuneFit() {}

    @Environment(EnvType.CLIENT)
    public record Fit(int primary, int secondary, int incidental, double score) {
        /**
         * Incidental stats count here, so a rune with only incidental stats reports any() as true
         * with a score of 0.
         */
        public boolean any() { return primary + secondary + incidental > 0; }
    }

    /** Lower-cased stat label → stat key, built from {@link TooltipStats#defs()} and cached. */
    private static Map<String, String> LABELS;

    private static Map<String, String> labels() {
        Map<String, String> m = LABELS;
        // An empty map is rebuilt on the next call, so calling before stat defs load doesn't cache
        // an empty table.
        if (m != null && !m.isEmpty()) return m;
        m = new LinkedHashMap<>();
        for (TooltipStats.Def d : TooltipStats.defs().values()) {
            if (d == null || d.statName == null || d.name == null) continue;
            // If two defs share a lower-cased label, the later one wins.
            m.put(d.statName.toLowerCase(Locale.ROOT), d.name);
        }
        LABELS = m;
        return m;
    }

    /** Stat key for a displayed stat label, or null if unknown. */
    public static String keyFor(String displayLabel) {
        if (displayLabel == null) return null;
        // The label is trimmed and lower-cased to match the map keys, so "Attack " and "attack"
        // resolve alike.
        return labels().get(displayLabel.trim().toLowerCase(Locale.ROOT));
    }

    /** Theme of a piece — classified from its BG Lib ITEM_ID, the stat keys on its lore and whether it's
     *  combat-equippable ({@link StatTiers#classify}). */
    public static StatTiers.Theme themeFor(class_1799 item) {
        String itemId = null;
        try {
            // Any failure while parsing is swallowed, and itemId stays null for classification.
            if (BGIParser.parse(item) instanceof BGIParseResult.BGIParseSuccess<?> ok
                    && ok.getValue() instanceof BGIData data) {
                itemId = data.getString(BGIField.ITEM_ID).orElse(null);
            }
        } catch (Throwable ignored) {}
        return StatTiers.classify(itemId, itemStatKeys(item), null, ItemTooltips.combatEquippable(item, itemId));
    }

    /** Upgrade tier of a piece or rune — BG Lib's {@code tier} field, with the lore "Tier:" line and the
     *  item-id "_NN" suffix as fallbacks. 0 = untiered / unknown. */
    public static int tierOf(class_1799 item) {
        String tierStr = null, itemId = null;
        try {
            if (BGIParser.parse(item) instanceof BGIParseResult.BGIParseSuccess<?> ok
                    && ok.getValue() instanceof BGIData data) {
                tierStr = data.getString(BGIField.TIER).orElse(null);
                itemId = data.getString(BGIField.ITEM_ID).orElse(null);
            }
        } catch (Throwable ignored) {}
        // The sources are tried in order: BG Lib tier, then lore, then the item-id suffix. Any
        // non-positive result moves on; "blade_05" gives 5.
        int t = firstInt(tierStr);
        if (t <= 0) t = tierFromLore(item);                                   // lore fallback
        if (t <= 0 && itemId != null) {                                       // item ids may end "_NN"
            Matcher m = Pattern.compile("_(\\d+)$").matcher(itemId);
            if (m.find()) t = firstInt(m.group(1));
        }
        return t;
    }

    /** First "Tier:" lore line ("Tier: 4 (max)" / "§7Tier: 4") → 4; 0 if none. */
    private static int tierFromLore(class_1799 item) {
        if (item == null || item.method_7960()) return 0;
        class_9290 lore = item.method_57824(class_9334.field_49632);
        if (lore == null) return 0;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString().replaceAll("§.", "").trim();
            // The first line starting "Tier:" (any case) ends the search, even if it holds no
            // digits, in which case the result is 0.
            if (s.regionMatches(true, 0, "Tier:", 0, 5)) return firstInt(s.substring(5));
        }
        return 0;
    }

    /** A rune fits when its rank is at most the gear's tier. A gear tier of 0 (unknown/untiered) or a
     *  rune rank of 0 imposes no limit. */
    public static boolean rankFits(int runeRank, int gearTier) {
        // Rank 5 on tier 4 gear does not fit; rank 5 on tier 0 gear, or rank 0 on any gear, does.
        return gearTier <= 0 || runeRank <= 0 || runeRank <= gearTier;
    }

    private static int firstInt(String s) {
        if (s == null) return 0;
        Matcher m = Pattern.compile("\\d+").matcher(s);
        if (!m.find()) return 0;
        // A digit run too large for int, such as "99999999999", fails to parse and yields 0.
        try { return Integer.parseInt(m.group()); } catch (Exception e) { return 0; }
    }

    /** Short plain display name of a piece: its custom_name, else the vanilla name. */
    public static String nameOf(class_1799 item) {
        if (item == null || item.method_7960()) return "";
        class_2561 cn = item.method_57824(class_9334.field_49631);
        String s = cn != null ? cn.getString() : item.method_7964().getString();
        // Each "§" and the one character after it are stripped, so colour codes never reach the
        // caller.
        return s.replaceAll("§.", "").trim();
    }

    /** Stat keys present on a piece, parsed from its lore stat lines. */
    private static Set<String> itemStatKeys(class_1799 item) {
        Set<String> keys = new HashSet<>();
        if (item == null || item.method_7960()) return keys;
        class_9290 lore = item.method_57824(class_9334.field_49632);
        if (lore == null) return keys;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString().replaceAll("§.", "").trim();
            int colon = s.indexOf(':');
            // Lines with no colon, or a colon in the first position, carry no label and are
            // skipped.
            if (colon <= 0) continue;
            // strip leading icon/symbol glyphs before the label
            String label = s.substring(0, colon).replaceFirst("^[^A-Za-z]+", "").trim();
            String key = keyFor(label);
            if (key != null) keys.add(key);
        }
        return keys;
    }

    /** Score a rune against a piece's {@link StatTiers.Theme}; primary and secondary stats add their
     *  configured weights. */
    public static Fit score(StatTiers.Theme theme, RuneEntry rune) {
        if (theme == null || rune == null) return new Fit(0, 0, 0, 0);
        ModConfig cfg = ModConfig.get();
        // Negative configured weights are clamped to 0, so no stat can lower a score.
        int wP = Math.max(0, cfg.tooltipTierWeightPrimary);
        int wS = Math.max(0, cfg.tooltipTierWeightSecondary);
        int t1 = 0, t2 = 0, t3 = 0; double score = 0;
        for (RuneEntry.Stat s : rune.stats()) {
            String key = keyFor(s.label());
            // Labels with no known key fall to tier 3 and count as incidental, which adds nothing
            // to the score.
            int tier = key == null ? 3 : StatTiers.tier(theme, key);
            switch (tier) {
                case 1 -> { t1++; score += wP; }
                case 2 -> { t2++; score += wS; }
                default -> t3++;   // anything not primary/secondary counts as incidental
            }
        }
        return new Fit(t1, t2, t3, score);
    }
}
