package cody.bgplus.client.features;

import cody.bgplus.client.PlayerMenuIntent;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ProfileScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_437;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The /charinfo custom screen, one tab at a time. The server's menu for a tab
 * is taken over when it opens, and its container content is parsed into the
 * right model lists for ProfileScreen to draw.
 */
@Environment(EnvType.CLIENT)
public final class ProfileMenuFeature {
    private ProfileMenuFeature() {}

    /** One real /charinfo tab: its window title and the command to switch to it. */
    @Environment(EnvType.CLIENT)
    public enum Tab {
        PROFILE("Character Stats", "profile"),
        PROFESSIONS("Your Professions", "professions"),
        REPUTATIONS("Your Reputations", "reputations"),
        PROFICIENCIES("Your Proficiencies", "proficiencies");
        public final String title, command;
        Tab(String t, String c) { this.title = t; this.command = c; }
    }

    /**
     * -1 means no /charinfo container is taken over, so onContent ignores every packet. It is
     * written here and read inside tasks queued with execute(), so it is volatile.
     */
    private static volatile int containerId = -1;
    private static volatile Tab activeTab = Tab.PROFILE;

    public static Tab activeTab() { return activeTab; }
    /** Time of the last /charinfo open; used to tell a quick tab-switch reopen
     *  from a later one. */
    private static volatile long lastOpenMs = 0L;

    // --- character sheet (Tab.PROFILE) --------------------------------------------
    @Environment(EnvType.CLIENT)
    public record Identity(String name, String clazz, int level, int prestige,
                           long cur, long max, float pct) {}

    /**
     * The getters below return these same lists. Each parse clears and refills them in place, so a
     * held reference sees the next parse's contents.
     */
    private static Identity identity = null;
    private static final List<String> offense = new ArrayList<>();
    private static final List<String> defense = new ArrayList<>();
    private static final List<String[]> skills = new ArrayList<>();   // {label, value}
    private static final List<String> profBlock = new ArrayList<>();  // cleaned Professions lore
    private static final List<class_1799> buffs = new ArrayList<>();
    private static long buffReadMs = 0L;
    private static int talentTotal = 0, talentUnspent = 0;

    public static Identity identity() { return identity; }
    public static List<String> offense() { return offense; }
    public static List<String> defense() { return defense; }
    public static List<String[]> skills() { return skills; }
    public static List<String> profBlock() { return profBlock; }
    public static List<class_1799> buffs() { return buffs; }
    /** real System.currentTimeMillis() of the last buff-row parse, or 0 if never parsed. */
    public static long buffReadMs() { return buffReadMs; }
    public static int talentTotal() { return talentTotal; }
    public static int talentUnspent() { return talentUnspent; }

    // --- non-stats tabs (Professions / Reputations / Proficiencies) ---------------
    @Environment(EnvType.CLIENT)
    public record ProgEntry(String name, int level, int prestige, long cur, long max,
                            float pct, List<String> perks, class_1799 icon) {}
    private static final List<ProgEntry> entries = new ArrayList<>();
    public static List<ProgEntry> entries() { return entries; }

    /** Takes over the server's menu for one tab and shows ProfileScreen instead. */
    public static boolean onOpenScreen(class_3944 pkt, Tab tab) {
        if (!ModConfig.get().customMenusEnabled || !ModConfig.get().profileScreenEnabled
                || !ServerGuard.isAllowed()) return false;
        // Our menu only — match this tab's title so another mod's GUI isn't
        // swallowed and replaced.
        if (!pkt.method_17594().getString().contains(tab.title)) return false;
        containerId = pkt.method_17592();
        activeTab = tab;
        // The queued task captures this open's id, so a later onOpenScreen that changes
        // containerId before the task runs can't redirect it.
        final int id = containerId;
        // Example: a previous open at t=1000 and this one at t=1250 gives 250 < 300, so this
        // counts as a recent reopen.
        final boolean recentReopen = System.currentTimeMillis() - lastOpenMs < 300; // a /charinfo tab switch echo
        lastOpenMs = System.currentTimeMillis();
        class_310.method_1551().execute(() -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            // Arm a bare 9x6 container so the screen opens blank; the content
            // packet then fills it and onDataChanged redraws.
            mc.field_1724.field_7512 = class_1707.method_19251(id, mc.field_1724.method_31548());
            class_437 cur = mc.field_1755;
            if (cur instanceof ProfileScreen ps) {
                // A reopen within 300ms of the previous one is an echo of a tab
                // switch; skip the onDataChanged reset so the live tab keeps rendering.
                if (recentReopen) return;
                ps.onDataChanged();
            } else {
                mc.method_1507(new ProfileScreen());
            }
        });
        return true;
    }

    /**
     * Claims a content packet only while a container is taken over and only for that id. Returning
     * false leaves the packet alone.
     */
    public static boolean onContent(class_2649 pkt) {
        if (containerId < 0) return false;
        if (pkt.method_11440() != containerId) return false;
        // The items are put in a new list before the hop to the main thread, which is where
        // parsing happens.
        final List<class_1799> items = new ArrayList<>(pkt.method_11441());
        // Parse against the tab this container opened as, not whatever is live by
        // the time the main thread runs (which could already be a later tab
        // during rapid switching, putting the wrong tab's data in this slot).
        final Tab tab = activeTab;
        class_310.method_1551().execute(() -> {
            parse(tab, items);
            class_310 mc = class_310.method_1551();
            class_437 cur = mc.field_1755;
            if (cur instanceof ProfileScreen ps) ps.onDataChanged();
        });
        return true;
    }

    /**
     * Asks the server to close the taken-over container once, then resets the id so later content
     * for it is no longer claimed. It also puts field_7512 back to field_7498, undoing the
     * container armed in onOpenScreen.
     */
    public static void onScreenClosed() {
        PlayerMenuIntent.markDismissed();
        if (containerId >= 0) {
            SilentReadCloser.requestCloseUrgent(containerId);
            containerId = -1;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    /** Open a /charinfo tab by sending its command to the server. */
    public static void openTab(Tab tab) {
        class_310 mc = class_310.method_1551();
        PlayerMenuIntent.markUserRequest();
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(tab.command);
    }

    /** Open the talent tree (/talents). */
    public static void openTalents() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("talents");
    }

    private static void parse(Tab tab, List<class_1799> items) {
        if (tab == Tab.PROFILE) parseProfile(items); else parseEntries(items);
        // The same slots feed the trackers the HUD and the Stats screen read.
        if (tab == Tab.PROFILE) ProfileFeature.readProfileSlots(items); else ProfessionFeature.parseSlots(items,
                tab == Tab.PROFESSIONS ? "profession" : tab == Tab.PROFICIENCIES ? "proficiency" : "reputation");
    }

    /**
     * Only the first pair is taken. Example: "Progression: 1,200 / 5,000" gives cur 1200 and max
     * 5000.
     */
    private static final Pattern PROG = Pattern.compile("([\\d,]+)\\s*/\\s*([\\d,]+)");
    private static final Pattern PCT = Pattern.compile("([\\d.]+)%");
    private static final Pattern SKILL_LINE = Pattern.compile("^(.+?) Skill: \\+?(\\d+)$");

    private static void parseProfile(List<class_1799> items) {
        // Everything is reset first so a section missing from this packet can't keep the previous
        // parse's values.
        identity = null; offense.clear(); defense.clear(); skills.clear(); profBlock.clear();
        buffs.clear(); talentUnspent = 0; talentTotal = 0;
        for (class_1799 st : items) {
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            List<String> lore = lore(st);
            switch (name) {
                // An item named "Profile" without a "Name:" line, like the menu control item,
                // leaves identity null.
                case "Profile" -> { if (has(lore, "Name:")) identity = parseIdentity(lore); }
                // If several items share this name, the last one wins.
                case "Offense" -> { offense.clear(); offense.addAll(cleanStats(lore)); }
                case "Defense" -> { defense.clear(); defense.addAll(cleanStats(lore)); }
                // skills is replaced by the last matching item, but profBlock is not cleared here,
                // so each matching item appends its lines.
                case "Professions" -> { if (has(lore, "Skill:")) { parseSkills(lore); profBlock.addAll(cleanKeepGaps(lore)); } }
                case "Talents" -> parseTalents(lore);
                default -> {}
            }
        }
        // Buffs = item icons in the buff row (slots 45-53). "No Buff"
        // placeholders, sticks and menu control items are skipped.
        int bmax = Math.min(53, items.size() - 1);  // last slot of the row
        for (int i = 45; i <= bmax; i++) {
            class_1799 st = items.get(i);
            if (st == null || st.method_7960()) continue;
            String n = st.method_7964().getString();
            if (n.equals("No Buff") || st.method_31574(class_1802.field_8871) || isControlName(n)) continue;
            buffs.add(st.method_7972());
        }
        buffReadMs = System.currentTimeMillis();
    }

    /** Server menu control items that can sit in the buff row. */
    private static boolean isControlName(String n) {
        return switch (n) {
            case "Profile", "Offense", "Defense", "Professions", "Talents",
                    "Quests", "Party Morale", "Reputations", "Proficiencies",
                    "Backpack" -> true;
            // Backpack names that arrive with a leading § formatting code are matched by prefix.
            default -> n.startsWith("§eBackpack");
        };
    }

    private static Identity parseIdentity(List<String> lore) {
        // Any line that is absent keeps its default of "" or 0.
        String name = "", clazz = ""; int level = 0, prestige = 0; long cur = 0, max = 0; float pct = 0;
        for (String l : lore) {
            String s = l.trim();
            if (s.startsWith("Name:")) name = after(s);
            else if (s.startsWith("Class:")) clazz = after(s);
            else if (s.startsWith("Level:")) level = intOf(after(s));
            else if (s.startsWith("Prestige:")) prestige = intOf(after(s));
            else if (s.startsWith("Progression:")) {
                Matcher m = PROG.matcher(s);
                if (m.find()) { cur = num(m.group(1)); max = num(m.group(2)); }
            } else {
                // This branch only runs for lines with none of the prefixes above. The bar line is
                // recognised by a '|' plus a percent, so "||||| 42.5%" gives 42.5.
                Matcher pm = PCT.matcher(s);
                if (s.contains("|") && pm.find()) pct = Float.parseFloat(pm.group(1));
            }
        }
        return new Identity(name, clazz, level, prestige, cur, max, pct);
    }

    private static void parseSkills(List<String> lore) {
        skills.clear();
        for (String l : lore) {
            // Leading markers are stripped before matching, so "✓ Mining Skill: +12" becomes
            // {"Mining", "12"}.
            Matcher m = SKILL_LINE.matcher(strip(l.trim()));
            if (m.matches()) skills.add(new String[]{m.group(1).trim(), m.group(2)});
        }
    }

    private static void parseTalents(List<String> lore) {
        for (String l : lore) {
            String s = l.trim();
            if (s.startsWith("Total Talent Points:")) talentTotal = intOf(after(s));
            else if (s.startsWith("Unspent Talent Points:")) talentUnspent = intOf(after(s));
        }
    }

    private static void parseEntries(List<class_1799> items) {
        entries.clear();
        // Only the 54 slots of the 9x6 menu are read. Anything after them is ignored.
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            // Navigation and control items are never shown as entries.
            if (name.equals("No quest") || name.equals("Profile") || name.equals("Back") || name.startsWith("§eBackpack")) continue;
            List<String> lore = lore(st);
            // An item counts as an entry only if it has a "Level:" or "Progression:" line.
            if (!has(lore, "Level:") && !has(lore, "Progression:")) continue;
            int level = 0, prestige = 0; long cur = 0, max = 0; float pct = 0;
            List<String> perks = new ArrayList<>();
            // Perks are only collected after the bar line. A perk needs a colon past position 0
            // and a digit after it, so "Yield: +5%" is kept and "Requires: Mining" is dropped.
            boolean pastBar = false;
            for (String raw : lore) {
                String s = raw.trim();
                if (s.startsWith("Level:")) { level = intOf(after(s)); continue; }
                if (s.startsWith("Prestige:")) { prestige = intOf(after(s)); continue; }
                if (s.startsWith("Progression:")) {
                    Matcher m = PROG.matcher(s);
                    if (m.find()) { cur = num(m.group(1)); max = num(m.group(2)); }
                    continue;
                }
                if (s.contains("|") && s.contains("%")) {
                    Matcher m = PCT.matcher(s);
                    if (m.find()) pct = Float.parseFloat(m.group(1));
                    pastBar = true;
                    continue;
                }
                if (pastBar && !s.isEmpty()) {
                    String t = strip(s);
                    int c = t.indexOf(':');
                    if (c > 0 && t.substring(c + 1).matches(".*\\d.*")) perks.add(t);
                }
            }
            entries.add(new ProgEntry(name, level, prestige, cur, max, pct, perks, st.method_7972()));
        }
    }

    // --- helpers ----------------------------------------------------------
    private static List<String> lore(class_1799 st) {
        class_9290 l = st.method_57824(class_9334.field_49632);
        List<String> out = new ArrayList<>();
        if (l != null) for (class_2561 c : l.comp_2400()) out.add(c.getString());
        return out;
    }

    /** Strip marker/indent but KEEP internal blank lines (= section breaks). */
    private static List<String> cleanKeepGaps(List<String> lore) {
        List<String> out = new ArrayList<>();
        for (String l : lore) out.add(strip(l.trim()));
        while (!out.isEmpty() && out.get(0).isEmpty()) out.remove(0);
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private static List<String> cleanStats(List<String> lore) {
        List<String> out = new ArrayList<>();
        for (String l : lore) { String s = strip(l.trim()); if (!s.isEmpty()) out.add(s); }
        return out;
    }

    private static boolean has(List<String> lore, String needle) {
        for (String l : lore) if (l.contains(needle)) return true;
        return false;
    }

    /** Remove leading status markers (✗ ✓ * • › …) so every real label reads clean. */
    private static String strip(String s) {
        int i = 0;
        while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '-' && s.charAt(i) != '+') i++;
        return s.substring(i).trim();
    }

    private static String after(String s) {
        int i = s.indexOf(':');
        // With no colon the whole string is returned unchanged.
        return i >= 0 ? s.substring(i + 1).trim() : s;
    }

    private static int intOf(String s) {
        // Every non-digit is removed, so "1,250 (max)" gives 1250. No digits at all, or a value
        // too large for an int, gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    private static long num(String s) {
        // Commas are dropped, so "12,345" gives 12345. Anything else unparsable gives 0.
        try { return Long.parseLong(s.replace(",", "")); } catch (Exception e) { return 0; }
    }
}
