package cody.bgplus.client.tooltips;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * The stat catalogue for item tooltips: each BGI stat key with the label the server prints in
 * the lore, and how its value is converted and shown.
 *
 * <p>Percentage stats are kept by BGI as fractions (0.05 = 5%) and shown ×100 with a "%".
 * Roll positions ({@link #percentage}) are on a 0..1 scale, flipped for stats where lower is
 * better.
 */
@Environment(EnvType.CLIENT)
public final class TooltipStats {
    private TooltipStats() {}

    /** One stat: its BGI key, display label and value kind. */
    @Environment(EnvType.CLIENT)
    public static final class Def {
        /** BGI stat key, e.g. ATTACK_DAMAGE. */
        public String name;
        /** Label as printed in the item lore, e.g. "Attack Damage". */
        public String statName;
        /** Label as shown on the roll panel. */
        public String statNameRaw;
        /** "PERCENTAGE" or "FLAT". */
        public String valueType;

        Def(String name, String statName, String valueType) {
            this.name = name;
            this.statName = statName;
            this.statNameRaw = statName;
            this.valueType = valueType;
        }
    }

    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    private static final String[] FLAT = {
            "WEAPON_DAMAGE", "MAGIC_DAMAGE", "PROJECTILE_DAMAGE", "ATTACK_DAMAGE", "SKILL_DAMAGE",
            "HEALING_POWER", "DEFENSE", "MAX_HEALTH", "BLOCK_RATING", "BLOCK_POWER",
            "HEALTH_REGENERATION", "REDUCED_HUNGER"};
    private static final String[] PERCENT = {
            "PVE_DAMAGE", "PVP_DAMAGE", "DAMAGE_REDUCTION", "PVE_DAMAGE_REDUCTION", "PVP_DAMAGE_REDUCTION",
            "PROJECTILE_DAMAGE_REDUCTION", "FALL_DAMAGE_REDUCTION", "CRITICAL_STRIKE_CHANCE",
            "CRITICAL_STRIKE_POWER", "ATTACK_SPEED", "COOLDOWN_REDUCTION", "BLOCK_COOLDOWN_REDUCTION",
            "HEALING_RECEIVED", "KNOCKBACK_RESISTANCE", "MOVEMENT_SPEED", "DURABILITY_RESILIENCE",
            "GATHERING_SPEED"};
    private static final String[] PROFESSIONS = {
            "HERBALISM", "MINING", "LOGGING", "FISHING", "ARCHAEOLOGY", "RUNECARVING", "COOKING", "ALCHEMY", "HUNTING"};

    /** Builds the catalogue: combat stats, then each profession's experience and skill stats. */
    public static void load() {
        DEFS.clear();
        for (String k : FLAT) add(k, label(k), "FLAT");
        for (String k : PERCENT) add(k, label(k), "PERCENTAGE");
        for (String p : PROFESSIONS) {
            add("ADDITIONAL_EXPERIENCE_" + p, label(p) + " Experience", "PERCENTAGE");
            add("SKILL_" + p, label(p) + " Skill", "FLAT");
        }
    }

    private static void add(String key, String label, String type) { DEFS.put(key, new Def(key, label, type)); }

    /** ATTACK_DAMAGE -> "Attack Damage". */
    private static String label(String key) {
        StringBuilder sb = new StringBuilder();
        for (String w : key.toLowerCase(Locale.ROOT).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** Every stat by BGI key, in catalogue order; empty until {@link #load()}. */
    public static Map<String, Def> defs() { return Collections.unmodifiableMap(DEFS); }

    private static boolean isPercent(String key) {
        Def d = DEFS.get(key);
        return d != null && "PERCENTAGE".equals(d.valueType);
    }

    /** A raw BGI value as displayed: percentage stats ×100, everything else unchanged. */
    public static double convert(String key, double raw) { return isPercent(key) ? raw * 100.0 : raw; }

    /** A converted value with its sign, at most two decimals, and "%" for percentage stats. */
    public static String fmtValue(Def def, double value) {
        String num = String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        return (value >= 0 ? "+" : "") + num + (def != null && "PERCENTAGE".equals(def.valueType) ? "%" : "");
    }

    /** Where {@code base} sits between the observed {@code min} and {@code max}, 0..1 (1 = best). */
    public static double percentage(String key, double base, double min, double max) {
        if (max == min) return 1.0;
        double p = Math.max(0.0, Math.min(1.0, (base - min) / (max - min)));
        return ItemTooltips.lowerIsBetterKey(key) ? 1.0 - p : p;
    }

    /** Colour of a roll quality: green from 75%, yellow from 50%, else red. */
    private static class_124 color(double pct01) {
        return pct01 >= 0.75 ? class_124.field_1060 : pct01 >= 0.5 ? class_124.field_1054 : class_124.field_1061;
    }

    private static int pct(double pct01) { return (int) Math.round(pct01 * 100.0); }

    /** "Roll: 83% · Great" for the item's overall roll quality. */
    public static class_2561 verdictLine(double mean0to1) {
        String word = mean0to1 >= 0.9 ? "Perfect" : mean0to1 >= 0.75 ? "Great" : mean0to1 >= 0.5 ? "Good"
                : mean0to1 >= 0.25 ? "Poor" : "Bad";
        return class_2561.method_43470("Roll: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(pct(mean0to1) + "% · " + word).method_27692(color(mean0to1)));
    }

    /** "  Attack Damage: +12.5" with the base roll. */
    public static class_2561 statLine(Def def, double base) {
        return class_2561.method_43470("  " + def.statNameRaw + ": ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(fmtValue(def, convert(def.name, base))).method_27692(class_124.field_1068));
    }

    /** A ten-cell bar with the percentage after it. */
    public static class_2561 barLine(double pct01) {
        int filled = (int) Math.round(Math.max(0.0, Math.min(1.0, pct01)) * 10);
        return class_2561.method_43470("   " + "█".repeat(filled)).method_27692(color(pct01))
                .method_10852(class_2561.method_43470("░".repeat(10 - filled)).method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(" " + pct(pct01) + "%").method_27692(color(pct01)));
    }

    /** "+10 – +20" (converted), or a single value when both ends agree. */
    public static class_2561 rangeText(Def def, double min, double max) {
        String lo = fmtValue(def, convert(def.name, min)), hi = fmtValue(def, convert(def.name, max));
        return class_2561.method_43470(min == max ? lo : lo + " – " + hi).method_27692(class_124.field_1060);
    }

    /** The "[83%]" chip appended to a stat line. */
    public static class_2561 percentText(double pct01) {
        return class_2561.method_43470("[" + pct(pct01) + "%]").method_27692(color(pct01));
    }
}
