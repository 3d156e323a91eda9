package cody.bgplus.client.features;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Curated column layouts for the server's shops. A shop whose base title names one of the
 * families below is laid out by item kind (helmets, swords, ...) instead of by physical row;
 * {@link ShopFeature} falls back to its own row labels for every other shop.
 */
@Environment(EnvType.CLIENT)
public final class ShopCategories {
    private ShopCategories() {}

    private static final Pattern TIER = Pattern.compile("\\b(?:Tier\\s+)?(I{1,3}|IV|VI{0,3}|IX|X|\\d+)\\s*$");

    /** One column: its label and the name words that put an item in it. */
    private record Column(String label, Pattern words) {}

    /** One curated shop family: the words in its title, its type-view name and its columns. */
    private record Layout(Pattern title, String typeName, List<Column> columns) {}

    private static Column col(String label, String words) {
        return new Column(label, Pattern.compile("(?i)\\b(" + words + ")\\b"));
    }

    private static final List<Layout> LAYOUTS = List.of(
            new Layout(Pattern.compile("(?i)\\b(armou?r|armou?rer|armou?rsmith)\\b"), "Armor", List.of(
                    col("Helmets", "helmet|helm|hat|cap|hood|crown"),
                    col("Chestplates", "chestplate|tunic|robe|vest|chest"),
                    col("Leggings", "leggings|pants|greaves"),
                    col("Boots", "boots|shoes|sandals"))),
            new Layout(Pattern.compile("(?i)\\b(weapons?|weaponsmith|blacksmith)\\b"), "Weapons", List.of(
                    col("Swords", "sword|blade|sabre|saber|dagger"),
                    col("Axes", "axe|hatchet"),
                    col("Bows", "bow|crossbow"),
                    col("Staves", "staff|stave|wand|scepter|sceptre"))),
            new Layout(Pattern.compile("(?i)\\b(tools?|toolsmith)\\b"), "Tools", List.of(
                    col("Pickaxes", "pickaxe|pick"),
                    col("Axes", "axe|hatchet"),
                    col("Shovels", "shovel|spade"),
                    col("Hoes", "hoe|scythe"),
                    col("Rods", "rod"))));

    private static Layout layout(String baseTitle) {
        if (baseTitle == null) return null;
        for (Layout l : LAYOUTS) if (l.title().matcher(baseTitle).find()) return l;
        return null;
    }

    /** Tier view of a curated shop: one column per kind in layout order, then "Other"; null if not curated. */
    public static List<ShopFeature.Category> apply(String baseTitle, List<ShopFeature.ShopEntry> entries) {
        Layout l = layout(baseTitle);
        return l == null ? null : group(l, entries);
    }

    /** Type view of a curated shop: the same kinds, each column ordered by tier; null if not curated. */
    public static List<ShopFeature.Category> applyType(String baseTitle, List<ShopFeature.ShopEntry> entries) {
        Layout l = layout(baseTitle);
        if (l == null) return null;
        List<ShopFeature.Category> out = new ArrayList<>();
        for (ShopFeature.Category c : group(l, entries)) {
            List<ShopFeature.ShopEntry> sorted = new ArrayList<>(c.items());
            sorted.sort((a, b) -> Integer.compare(tierOf(a.name()), tierOf(b.name())));
            out.add(new ShopFeature.Category(c.label(), sorted));
        }
        return out;
    }

    private static List<ShopFeature.Category> group(Layout l, List<ShopFeature.ShopEntry> entries) {
        Map<String, List<ShopFeature.ShopEntry>> cols = new LinkedHashMap<>();
        for (Column c : l.columns()) cols.put(c.label(), new ArrayList<>());
        cols.put("Other", new ArrayList<>());
        for (ShopFeature.ShopEntry e : entries) {
            String name = e.name().replaceAll("§.", "");
            String label = "Other";
            for (Column c : l.columns()) if (c.words().matcher(name).find()) { label = c.label(); break; }
            cols.get(label).add(e);
        }
        List<ShopFeature.Category> out = new ArrayList<>();
        for (Map.Entry<String, List<ShopFeature.ShopEntry>> c : cols.entrySet()) {
            if (!c.getValue().isEmpty()) out.add(new ShopFeature.Category(c.getKey(), c.getValue()));
        }
        return out;
    }

    /** The tier an item name ends in (I..X or a number); 0 when none. */
    static int tierOf(String name) {
        Matcher m = TIER.matcher(name.replaceAll("§.", "").trim());
        if (!m.find()) return 0;
        String t = m.group(1);
        if (t.chars().allMatch(Character::isDigit)) return Integer.parseInt(t);
        int prev = 0, total = 0;
        for (int i = t.length() - 1; i >= 0; i--) {
            int v = switch (t.charAt(i)) { case 'I' -> 1; case 'V' -> 5; default -> 10; };
            total += v < prev ? -v : v;
            prev = Math.max(prev, v);
        }
        return total;
    }

    /** Tier-view label: "Tier II" for a shop titled "... II" / "... Tier 2", else the shop's own title. */
    public static String tierLabel(String baseTitle) {
        if (baseTitle == null) return "";
        Matcher m = TIER.matcher(baseTitle.trim());
        return m.find() ? "Tier " + m.group(1) : baseTitle;
    }

    /** Type-view label: "Armor by type" for a curated shop, else the title with its tier removed. */
    public static String typeLabel(String baseTitle) {
        Layout l = layout(baseTitle);
        if (l != null) return l.typeName() + " by type";
        if (baseTitle == null) return "";
        String s = TIER.matcher(baseTitle.trim()).replaceAll("").trim();
        return (s.isEmpty() ? baseTitle : s) + " by type";
    }

    /** A curated shop always offers the type view, tier numerals or not. */
    public static boolean hasTypeRail(String baseTitle) {
        return layout(baseTitle) != null;
    }
}
