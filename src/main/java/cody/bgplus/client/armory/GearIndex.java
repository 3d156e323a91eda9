package cody.bgplus.client.armory;

import cody.bgplus.client.tooltips.ItemTooltips;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Search, filter, sort and class counts over the Armory's gear. */
@Environment(EnvType.CLIENT)
public final class GearIndex {
    private GearIndex() {}

    /** Card order: grouped by class then best roll, best roll overall, or by slot then best roll. */
    @Environment(EnvType.CLIENT)
    public enum Sort { CLASS_SCORE, SCORE, SLOT }

    private static final List<String> SLOT_ORDER = List.of("Head", "Chest", "Legs", "Feet", "Main hand", "Off hand", "Weapon", "Tool");
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /** Pieces matching every word of {@code query} (name, item id, rarity, class, slot, stat, or tier as "3"/"t3"). */
    public static List<GearScan.Agg> search(List<GearScan.Agg> in, String query) {
        if (query == null || query.isBlank()) return new ArrayList<>(in);
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<GearScan.Agg> out = new ArrayList<>();
        for (GearScan.Agg a : in) {
            String hay = haystack(a.gear());
            boolean all = true;
            for (String w : words) {
                String t = w.startsWith("t") && w.length() > 1 && w.substring(1).chars().allMatch(Character::isDigit) ? w.substring(1) : w;
                if (!(hay.contains(w) || t.equals(String.valueOf(a.gear().tier())))) { all = false; break; }
            }
            if (all) out.add(a);
        }
        return out;
    }

    private static String haystack(GearItem g) {
        StringBuilder sb = new StringBuilder();
        sb.append(g.name()).append(' ').append(g.baseItemId()).append(' ').append(g.rarity()).append(' ')
          .append(g.className()).append(' ').append(g.slot());
        for (ItemTooltips.GearStatLine s : g.stats()) sb.append(' ').append(s.label()).append(' ').append(s.key());
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** Pieces of one class (null = all classes) and one slot (null = all slots). */
    public static List<GearScan.Agg> filter(List<GearScan.Agg> in, String classOrNull, String slotOrNull) {
        List<GearScan.Agg> out = new ArrayList<>();
        for (GearScan.Agg a : in) {
            if (classOrNull != null && !classOrNull.equalsIgnoreCase(a.gear().className())) continue;
            if (slotOrNull != null && !slotOrNull.equalsIgnoreCase(a.gear().slot())) continue;
            out.add(a);
        }
        return out;
    }

    /**
     * Sorted copy. With pinned stat keys, pieces carrying more of them come first, then the
     * higher sum of those stats; after that the mode's order, best known roll first (unknown last).
     */
    public static List<GearScan.Agg> sort(List<GearScan.Agg> in, Sort mode, Set<String> pins) {
        Comparator<GearScan.Agg> byRoll = Comparator.comparingInt((GearScan.Agg a) -> a.gear().rollKnown() ? a.gear().rollPercent() : -1).reversed();
        Comparator<GearScan.Agg> c = switch (mode) {
            case CLASS_SCORE -> Comparator.comparing((GearScan.Agg a) -> a.gear().className(), String.CASE_INSENSITIVE_ORDER).thenComparing(byRoll);
            case SLOT -> Comparator.comparingInt((GearScan.Agg a) -> slotRank(a.gear().slot())).thenComparing(byRoll);
            case SCORE -> byRoll;
        };
        if (pins != null && !pins.isEmpty() && mode != Sort.CLASS_SCORE) {
            c = Comparator.comparingInt((GearScan.Agg a) -> -pinnedCount(a.gear(), pins))
                    .thenComparingDouble(a -> -pinnedSum(a.gear(), pins)).thenComparing(c);
        } else if (pins != null && !pins.isEmpty()) {
            // Grouped by class: pins order the pieces inside each class group.
            c = Comparator.comparing((GearScan.Agg a) -> a.gear().className(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(a -> -pinnedCount(a.gear(), pins))
                    .thenComparingDouble(a -> -pinnedSum(a.gear(), pins)).thenComparing(byRoll);
        }
        List<GearScan.Agg> out = new ArrayList<>(in);
        out.sort(c);
        return out;
    }

    private static int slotRank(String slot) {
        int i = SLOT_ORDER.indexOf(slot);
        return i < 0 ? SLOT_ORDER.size() : i;
    }

    private static int pinnedCount(GearItem g, Set<String> pins) {
        int n = 0;
        for (ItemTooltips.GearStatLine s : g.stats()) if (pins.contains(s.key())) n++;
        return n;
    }

    private static double pinnedSum(GearItem g, Set<String> pins) {
        double sum = 0;
        for (ItemTooltips.GearStatLine s : g.stats()) {
            if (!pins.contains(s.key())) continue;
            Matcher m = NUM.matcher(s.valueStr());
            if (m.find()) sum += Double.parseDouble(m.group());
        }
        return sum;
    }

    /** Pieces per class name (copies counted), classes in alphabetical order. */
    public static Map<String, Integer> classCounts(List<GearScan.Agg> in) {
        Map<String, Integer> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (GearScan.Agg a : in) m.merge(a.gear().className(), a.count(), Integer::sum);
        return new LinkedHashMap<>(m);
    }
}
