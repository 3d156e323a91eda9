package cody.bgplus.client.rune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Kind counts and free-text search over the Rune Library's runes. */
@Environment(EnvType.CLIENT)
public final class RuneIndex {
    private RuneIndex() {}

    /** Copies held per display name, names in alphabetical order. */
    public static Map<String, Integer> countByKind(List<RuneScan.Agg> in) {
        Map<String, Integer> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (RuneScan.Agg a : in) m.merge(a.rune().display(), a.count(), Integer::sum);
        return new LinkedHashMap<>(m);
    }

    /**
     * Runes matching every word of {@code query}: a number matches the rank exactly, any other
     * word a part of the name, rarity, or a stat's label or value ("violence 4 critical").
     */
    public static List<RuneScan.Agg> search(List<RuneScan.Agg> in, String query) {
        if (query == null || query.isBlank()) return new ArrayList<>(in);
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<RuneScan.Agg> out = new ArrayList<>();
        for (RuneScan.Agg a : in) {
            RuneEntry r = a.rune();
            StringBuilder sb = new StringBuilder(r.display()).append(' ').append(r.rarity());
            for (RuneEntry.Stat s : r.stats()) sb.append(' ').append(s.label()).append(' ').append(s.value());
            String hay = sb.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                boolean hit = w.chars().allMatch(Character::isDigit) ? w.equals(String.valueOf(r.rank())) : hay.contains(w);
                if (!hit) { all = false; break; }
            }
            if (all) out.add(a);
        }
        return out;
    }
}
