/*
 * Keeps the profession, reputation and class-level entries in `ProfessionTracker.professions`
 * current and draws them as the XP widget. A client tick queues one refresh round, then sends its
 * menu commands one at a time while `ContainerGuard` allows a background send. Before each send it
 * tells the tracker which menu to expect. `parseSlots` and `parseClassLevelSlot` turn the lore of
 * menu items into entry fields. `visible` decides the rows, and both `renderWidget` and
 * `getWidgetBounds` depend on it. Stored XP rates are loaded on join and saved on disconnect.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * XP tracker: keeps {@link ProfessionTracker#professions} filled from the professions,
 * proficiencies and reputations menus (read in the background every
 * {@code xpTrackerRefreshSeconds}, or whenever the player opens one) and from the profile's
 * class/level slot, and draws the XP widget.
 */
@Environment(EnvType.CLIENT)
public final class ProfessionFeature {
    /**
     * Matches a progress pair with thousands commas, such as "1,234 / 5,000".
     */
    private static final Pattern PROG = Pattern.compile("([\\d,]+)\\s*/\\s*([\\d,]+)");
    /**
     * Captures a number with an optional decimal point just before a percent sign, such as
     * "22.6%".
     */
    private static final Pattern PCT = Pattern.compile("([\\d.]+)%");

    /** Menus still to read in this refresh round, one background command each. */
    private static final ArrayDeque<String> refreshQueue = new ArrayDeque<>();
    /**
     * Starting at zero makes the first tick in a world begin a round at once.
     */
    private static long lastRefreshMs = 0L;

    public void register() {
        BgplusHud.register((g, t) -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.xpTrackerEnabled || !cfg.xpTrackerWidgetEnabled || HudEditorRegistry.isEditorOpen()) return;
            if (ProfessionTracker.professions.isEmpty() || !ServerGuard.isAllowed()) return;
            renderWidget(g, class_310.method_1551(), cfg);
        });
        ClientTickEvents.END_CLIENT_TICK.register(ProfessionFeature::tick);
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> ProfessionTracker.loadRates());
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            ProfessionTracker.saveRates();
            // Dropping the leftover commands keeps a half-finished round from carrying into the
            // next connection.
            refreshQueue.clear();
        });
    }

    /** Background reads of the three menus are wanted while the XP tracker is on. */
    public static boolean dataReadsWanted(ModConfig cfg) {
        return cfg.xpTrackerEnabled;
    }

    private static void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (!dataReadsWanted(cfg) || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();
        // A new round starts only once the last one is drained. The interval is measured from one
        // round's start to the next.
        if (refreshQueue.isEmpty() && now - lastRefreshMs >= cfg.xpTrackerRefreshSeconds * 1000L) {
            lastRefreshMs = now;
            refreshQueue.add("professions");
            refreshQueue.add("proficiencies");
            if (cfg.xpTrackerShowReputations) refreshQueue.add("reputations");
        }
        // One command per allowed send, so the guard's grace window spaces them out.
        if (refreshQueue.isEmpty() || !ContainerGuard.canSendBackgroundCommand()) return;
        // The tracker is told which menu to expect before the command goes out, so the screen that
        // opens can be matched to it.
        String cmd = refreshQueue.poll();
        switch (cmd) {
            case "professions" -> ProfessionTracker.expectProfessions();
            case "proficiencies" -> ProfessionTracker.expectProficiencies();
            // Only "reputations" reaches this branch.
            default -> ProfessionTracker.expectReputations();
        }
        ContainerGuard.sendBackground(mc, cmd);
    }

    /** Reads every entry (an item with a Level or Progression line) of a progress menu into the tracker. */
    public static void parseSlots(List<class_1799> items, String kind) {
        // Items past index 53 are never read.
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = clean(st.method_7964().getString());
            // Navigation items are skipped by name.
            if (name.isEmpty() || name.equals("Back") || name.equals("Profile") || name.startsWith("Backpack")) continue;
            List<String> lore = lore(st);
            // Only items with a "Level:" or "Progression:" lore line are treated as entries.
            if (lore.stream().noneMatch(l -> l.startsWith("Level:") || l.startsWith("Progression:"))) continue;
            // Passing `false` means an item never matches the class-level row, even if it has the
            // same name.
            ProfessionTracker.Entry e = entryFor(name, false);
            fill(e, lore);
            e.kind = kind;
            e.icon = st.method_7972();
        }
        // Duplicates are merged first, and only then are stored rates applied to each remaining
        // entry.
        ProfessionTracker.dedupeByName();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) ProfessionTracker.applyStoredRates(e);
        ProfessionTracker.lastReadTime = System.currentTimeMillis();
    }

    /** The profile's slot 13: "Class: Warrior", "Level: 12" and its progress become the class-level row. */
    public static void parseClassLevelSlot(class_1799 st) {
        if (st == null || st.method_7960()) return;
        List<String> lore = lore(st);
        String clazz = null;
        // If several "Class:" lines exist, the last one wins.
        for (String l : lore) if (l.startsWith("Class:")) clazz = after(l);
        if (clazz == null || clazz.isEmpty()) return;
        ProfessionTracker.Entry e = null;
        // An existing class-level row is reused, with the last one winning, so repeated reads
        // update one row instead of adding more.
        for (ProfessionTracker.Entry x : ProfessionTracker.professions) if (x.isClassLevel) e = x;
        if (e == null) {
            e = new ProfessionTracker.Entry();
            e.isClassLevel = true;
            ProfessionTracker.professions.add(e);
        }
        e.name = clazz;
        fill(e, lore);
        e.icon = st.method_7972();
        ProfessionTracker.lastReadTime = System.currentTimeMillis();
    }

    private static ProfessionTracker.Entry entryFor(String name, boolean classLevel) {
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            // Names match without regard to case, and only among entries of the same class-level
            // kind. An unmatched name is added as a new entry.
            if (e.isClassLevel == classLevel && e.name.equalsIgnoreCase(name)) return e;
        }
        ProfessionTracker.Entry e = new ProfessionTracker.Entry();
        e.name = name;
        ProfessionTracker.professions.add(e);
        return e;
    }

    /** Level, prestige, "Progression: a / b" and the bar's percent (kept as a 0..1 fraction). */
    private static void fill(ProfessionTracker.Entry e, List<String> lore) {
        for (String s : lore) {
            // `intOf` keeps digits only, so "12" gives 12 and a line with no digits gives 0.
            if (s.startsWith("Level:")) e.level = intOf(after(s));
            else if (s.startsWith("Prestige:")) e.prestige = intOf(after(s));
            else if (s.startsWith("Progression:")) {
                Matcher m = PROG.matcher(s);
                // "1,234 / 5,000" sets currentXP 1234 and maxXP 5000.
                if (m.find()) { e.currentXP = num(m.group(1)); e.maxXP = num(m.group(2)); }
            } else if (s.contains("|")) {
                Matcher m = PCT.matcher(s);
                if (m.find()) e.percent = Float.parseFloat(m.group(1)) / 100f;
            }
        }
    }

    /** One widget row: "Farming Lv 6  22.6%". */
    public static String rowText(ProfessionTracker.Entry e) {
        // The fraction is shown as a percent with one decimal, so 0.226 prints as "22.6%".
        return e.name + " Lv " + e.level + "  " + String.format(Locale.ROOT, "%.1f%%", e.percent * 100f);
    }

    /** The rows the widget shows, filtered by the config's toggles and display mode. */
    static List<ProfessionTracker.Entry> visible(ModConfig cfg) {
        List<ProfessionTracker.Entry> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            // The class row depends only on its own toggle. It skips both the name filter and the
            // display mode.
            if (e.isClassLevel) { if (cfg.xpTrackerShowClassLevel) out.add(e); continue; }
            if (!shown(cfg, e.name)) continue;
            // In manual mode only names on the list are shown. Otherwise an entry shows while its
            // last XP gain is recent: with 60 active seconds, a gain 59 s ago shows and one 60 s
            // ago does not.
            if (cfg.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL) {
                if (cfg.xpTrackerManualList.stream().anyMatch(n -> n.equalsIgnoreCase(e.name))) out.add(e);
            } else if (now - e.lastXpGainMs < cfg.xpTrackerActiveSeconds * 1000L) {
                out.add(e);
            }
        }
        return out;
    }

    private static boolean shown(ModConfig cfg, String name) {
        return switch (name) {
            case "Mining" -> cfg.xpTrackerShowMining;
            case "Forestry" -> cfg.xpTrackerShowForestry;
            case "Archaeology" -> cfg.xpTrackerShowArchaeology;
            case "Fishing" -> cfg.xpTrackerShowFishing;
            case "Farming" -> cfg.xpTrackerShowFarming;
            case "Dungeoneering" -> cfg.xpTrackerShowDungeoneering;
            case "Cooking" -> cfg.xpTrackerShowCooking;
            case "Runecarving" -> cfg.xpTrackerShowRunecarving;
            case "Alchemy" -> cfg.xpTrackerShowAlchemy;
            case "Healing" -> cfg.xpTrackerShowHealing;
            case "Melee" -> cfg.xpTrackerShowMelee;
            case "Magic" -> cfg.xpTrackerShowMagic;
            case "Ranged" -> cfg.xpTrackerShowRanged;
            // Anything else came from the reputations menu.
            default -> cfg.xpTrackerShowReputations
                    && cfg.xpTrackerHiddenReputations.stream().noneMatch(n -> n.equalsIgnoreCase(name));
        };
    }

    private static String rateText(ModConfig cfg, ProfessionTracker.Entry e) {
        // No suffix is shown when rates are off or the cached rate is zero or negative.
        if (!cfg.xpTrackerShowXpRate || e.cachedXpRatePerMs <= 0) return "";
        boolean hour = cfg.xpRateUnit == ModConfig.XpRateUnit.PER_HOUR;
        // A rate of 0.002 XP per ms gives 7200 per hour or 120 per minute.
        float r = e.cachedXpRatePerMs * (hour ? 3_600_000f : 60_000f);
        return String.format(Locale.ROOT, "  %,.0f xp/%s", r, hour ? "hr" : "min");
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg) {
        int[] b = getWidgetBounds(mc, cfg);
        // Rows step by the font height plus 4. Each icon is drawn 4 px above its text line.
        int lh = mc.field_1772.field_2000 + 4;
        var pose = g.method_51448();
        pose.method_22903();
        // The offset is in screen pixels. The scale that follows applies to the row coordinates.
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(cfg.xpTrackerWidgetScale, cfg.xpTrackerWidgetScale, 1f);
        int y = 0;
        for (ProfessionTracker.Entry e : visible(cfg)) {
            g.method_51427(e.icon, 0, y - 4);
            // The text starts 20 px in, leaving room for the icon. The class row uses its own
            // color.
            g.method_51433(mc.field_1772, rowText(e) + rateText(cfg, e), 20, y, e.isClassLevel ? 0xFFFFD24D : 0xFFFFFFFF, true);
            y += lh;
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        List<ProfessionTracker.Entry> rows = visible(cfg);
        // The width is at least 80 px, and the height counts at least one row even when none are
        // visible. With three rows and a 9 px font, h is 39, and the height at scale 1 is 45 after
        // the 6 px padding.
        int w = 80;
        for (ProfessionTracker.Entry e : rows) w = Math.max(w, 20 + mc.field_1772.method_1727(rowText(e) + rateText(cfg, e)));
        int h = Math.max(1, rows.size()) * (mc.field_1772.field_2000 + 4);
        // The config position is a fraction of the screen size, so 0.5 means the middle.
        int x = (int) (cfg.xpTrackerWidgetX * mc.method_22683().method_4486());
        int y = (int) (cfg.xpTrackerWidgetY * mc.method_22683().method_4502());
        return new int[]{x, y, (int) (w * cfg.xpTrackerWidgetScale) + 6, (int) (h * cfg.xpTrackerWidgetScale) + 6};
    }

    private static List<String> lore(class_1799 st) {
        List<String> out = new ArrayList<>();
        class_9290 l = st.method_57824(class_9334.field_49632);
        // Each lore line is cleaned. With no lore, the list is empty and no lore checks match.
        if (l != null) for (class_2561 c : l.comp_2400()) out.add(clean(c.getString()));
        return out;
    }

    private static String clean(String s) {
        // Removes each "§" with the character after it, then the leading symbols that are not
        // letters, digits, '+', '-' or '|'. For example "§6» Level: 12" becomes "Level: 12".
        return s.replaceAll("§.", "").replaceAll("^[^\\p{L}\\p{N}+\\-|]+", "").trim();
    }

    private static String after(String s) {
        int i = s.indexOf(':');
        // With no colon, the whole string is returned.
        return i >= 0 ? s.substring(i + 1).trim() : s;
    }

    private static int intOf(String s) {
        // Any parse failure, including no digits at all, gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    private static long num(String s) {
        // Only commas are removed before parsing, and a failed parse gives 0.
        try { return Long.parseLong(s.replace(",", "")); } catch (Exception e) { return 0; }
    }
}
