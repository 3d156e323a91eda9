package cody.bgplus.client.talents;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * One talent modifier, as parsed from a lore line.
 *
 * <p>The lore line looks like
 * <pre>+5% Defense (2055%)</pre>
 * or
 * <pre>+100 Max Health (300)</pre>
 * The first number is the bump this talent adds; the parenthesised number is ignored.
 *
 * <p>{@code category} is a UI-only grouping. It is a simple name → category map; anything not recognised
 * lands in {@link Category#OTHER} so it still shows up rather than being dropped on a missed lookup.
 *
 * @param name     the modifier title as rendered in-game (e.g. {@code "Defense"})
 * @param value    how much this talent bumps the stat (sign preserved)
 * @param relative {@code true} if the value is a percentage, {@code false} if flat
 */
@Environment(EnvType.CLIENT)
public record TalentModifier(String name, double value, boolean relative, Category category) {

    @Environment(EnvType.CLIENT)
    public enum Category {
        OFFENSE("Offense"), DEFENSE("Defense"), PROFESSION("Profession"), OTHER("Other");

        public final String title;
        Category(String t) { this.title = t; }
    }

    /**
     * Group 1 is the signed bump, group 2 its optional %, and group 3 the name. The parenthesised
     * number may be unsigned. The name group backtracks to the last " (" that is followed by a
     * number, so names with spaces stay whole.
     */
    private static final Pattern LORE_PATTERN = Pattern.compile(
            ".*([+-][0-9.]+)(%?) (.+) \\(([+-]?[0-9.]+)(%?)\\).*");

    /**
     * @param lore a single rendered lore line, e.g. {@code "+5% Defense (2055%)"}.
     * @return the parsed modifier, or {@code null} for any line that isn't a modifier.
     */
    @Nullable
    public static TalentModifier fromLore(String lore) {
        // Null or empty lines are treated like any non-modifier line.
        if (lore == null || lore.isEmpty()) return null;
        Matcher m = LORE_PATTERN.matcher(lore);
        if (!m.matches()) return null;
        String name = m.group(3);
        // "+100 Max Health (300)" gives value 100, relative false, name "Max Health".
        double value = Double.parseDouble(m.group(1));
        boolean relative = "%".equals(m.group(2));
        return new TalentModifier(name, value, relative, categoryOf(name));
    }

    /** Category for a known modifier title; anything unrecognised is {@link Category#OTHER}. */
    private static Category categoryOf(String name) {
        // Exact, case-sensitive match on the rendered title.
        return switch (name) {
            case "Critical Strike Chance", "Critical Strike Power",
                 "All Damage", "Weapon Damage", "Magic Damage", "Projectile Damage", "Thaumaturgy Power",
                 "Backstab Damage", "PVE Damage", "PVP Damage", "AOE Size Amplifier",
                 "Cooldown Reduction", "Movement Speed", "Threat" -> Category.OFFENSE;
            case "Max Health", "Health Regeneration", "Healing Received",
                 "Defense", "Block Rating", "Block Power", "Block Cooldown Reduction",
                 "Knockback Resistance", "Damage Reduction",
                 "PVE Damage Reduction", "PVP Damage Reduction" -> Category.DEFENSE;
            case "Mining Skill", "Forestry Skill", "Archaeology Skill", "Fishing Skill",
                 "Farming Skill", "Dungeoneering Skill" -> Category.PROFESSION;
            default -> Category.OTHER;
        };
    }

    /** Render the value with trailing zeros trimmed, a leading {@code +} when positive, and {@code %} for relative. */
    public static String fmt(double v, boolean relative) {
        // Locale.ROOT keeps '.' as the separator the trim steps look for. Values round to two
        // places: 5 becomes "5.00" and then "+5", -2.5 becomes "-2.5", and 0 becomes "0" with no
        // sign. Negatives keep their own minus.
        String s = String.format(Locale.ROOT, "%.2f", v);
        if (s.contains(".")) s = s.replaceAll("0*$", "");
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (v > 0) s = "+" + s;
        return relative ? s + "%" : s;
    }
}
