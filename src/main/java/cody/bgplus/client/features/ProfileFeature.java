package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Brew-buff widget: the active buffs read from the profile menu's buff row (slots 45-53), each
 * with its effects and the time left. The profile is re-read in the background every
 * {@code profileRefreshSeconds}; the read closes the menu silently.
 */
@Environment(EnvType.CLIENT)
public final class ProfileFeature {
    /** An effect line ends in its duration: "1:02:03", "59:00", "1h 5m", "59m" or "30s". */
    private static final Pattern DURATION = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{2})\\s*$|(?:(\\d+)h)?\\s*(?:(\\d+)m)?\\s*(?:(\\d+)s)?\\s*$");

    private static long lastRefreshMs = 0L;

    public void register() {
        BgplusHud.register((g, t) -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.profileBuffEnabled || !cfg.profileWidgetEnabled || HudEditorRegistry.isEditorOpen()) return;
            if (ProfileTracker.parsedBuffs.isEmpty() || !ServerGuard.isAllowed()) return;
            renderWidget(g, class_310.method_1551(), cfg);
        });
        ClientTickEvents.END_CLIENT_TICK.register(ProfileFeature::tick);
    }

    /** Re-reads the profile in the background once every profileRefreshSeconds. */
    private static void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.profileBuffEnabled || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs < cfg.profileRefreshSeconds * 1000L) return;
        if (!ContainerGuard.canSendBackgroundCommand()) return;
        lastRefreshMs = now;
        ProfileTracker.expectAutoRead();
        ContainerGuard.sendBackground(mc, "profile");
    }

    /**
     * Hands a profile menu's slots to the trackers the HUD reads: the buff row into
     * {@link ProfileTracker} and the class/level slot into the profession list.
     */
    public static void readProfileSlots(List<class_1799> items) {
        if (items.size() < 54) return;
        ModConfig cfg = ModConfig.get();
        if (cfg.profileBuffEnabled) {
            for (int i = 0; i < ProfileTracker.SLOT_COUNT; i++) ProfileTracker.buffSlots[i] = items.get(45 + i).method_7972();
            ProfileTracker.lastReadTime = System.currentTimeMillis();
            ProfileTracker.parsedBuffs = parseSlots();
        }
        if (ProfessionFeature.dataReadsWanted(cfg)) ProfessionFeature.parseClassLevelSlot(items.get(13));
    }

    /** Parses {@link ProfileTracker#buffSlots}: one buff per real item, its effects from the lore. */
    public static List<ProfileTracker.ActiveBuff> parseSlots() {
        List<ProfileTracker.ActiveBuff> out = new ArrayList<>();
        for (class_1799 st : ProfileTracker.buffSlots) {
            if (st == null || st.method_7960()) continue;
            String name = clean(st.method_7964().getString());
            if (name.isEmpty() || name.equals("No Buff")) continue;
            List<ProfileTracker.BuffEffect> effects = new ArrayList<>();
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore != null) {
                for (class_2561 line : lore.comp_2400()) {
                    ProfileTracker.BuffEffect e = parseEffect(clean(line.getString()));
                    if (e != null) effects.add(e);
                }
            }
            out.add(new ProfileTracker.ActiveBuff(name, effects));
        }
        return out;
    }

    /** "Water Breathing I - 59:00" gives label "Water Breathing I", 3540 s; a line without a time is no effect. */
    static ProfileTracker.BuffEffect parseEffect(String line) {
        Matcher m = DURATION.matcher(line);
        if (!m.find() || m.group().isBlank()) return null;
        int secs;
        if (m.group(3) != null) {
            secs = (m.group(1) != null ? Integer.parseInt(m.group(1)) * 3600 : 0)
                    + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
        } else {
            secs = (m.group(4) != null ? Integer.parseInt(m.group(4)) * 3600 : 0)
                    + (m.group(5) != null ? Integer.parseInt(m.group(5)) * 60 : 0)
                    + (m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        }
        String label = line.substring(0, m.start()).replaceAll("[\\s:(\\-–|]+$", "").trim();
        if (label.isEmpty()) return null;
        return new ProfileTracker.BuffEffect(label, secs);
    }

    private static String clean(String s) {
        return s.replaceAll("§.", "").trim();
    }

    /** "1h 5m", "59m" or "30s". */
    static String fmtTime(int secs) {
        if (secs >= 3600) return (secs / 3600) + "h " + (secs % 3600) / 60 + "m";
        if (secs >= 60) return (secs / 60) + "m";
        return secs + "s";
    }

    /** The widget's lines: each buff's name, then one indented line per effect still running. */
    private static List<String[]> lines(ModConfig cfg) {
        List<String[]> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ProfileTracker.ActiveBuff b : ProfileTracker.parsedBuffs) {
            out.add(new String[]{b.name, ""});
            for (ProfileTracker.BuffEffect e : b.effects) {
                int left = e.remainingSecs(now, ProfileTracker.lastReadTime);
                if (left <= 0) continue;
                String label = e.label;
                // Without details the numeric amount ("+10%") is dropped from the label.
                if (!cfg.profileShowEffectDetails) label = label.replaceAll("\\s*[+\\-]?[\\d.]+%?", "").trim();
                if (cfg.profileAbbreviateEffects) label = abbreviate(label);
                out.add(new String[]{"  " + label, fmtTime(left)});
            }
        }
        return out;
    }

    /** "Water Breathing I" -> "WB I": initials of the words, a trailing numeral kept. */
    static String abbreviate(String label) {
        StringBuilder sb = new StringBuilder();
        for (String w : label.split("\\s+")) {
            if (w.isEmpty()) continue;
            if (w.matches("[IVX]+|[+\\-]?[\\d.]+%?")) sb.append(' ').append(w).append(' ');
            else sb.append(Character.toUpperCase(w.charAt(0)));
        }
        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg) {
        int[] b = getWidgetBounds(mc, cfg);
        List<String[]> lines = lines(cfg);
        int lh = mc.field_1772.field_2000 + 2;
        int contentW = (int) ((b[2] - 6) / cfg.profileWidgetScale);
        var pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(cfg.profileWidgetScale, cfg.profileWidgetScale, 1f);
        int y = 0;
        for (String[] l : lines) {
            String text = l[1].isEmpty() ? l[0] : l[0] + "  " + l[1];
            int w = mc.field_1772.method_1727(text);
            int x = switch (cfg.profileTextAlign) {
                case LEFT -> 0;
                case CENTER -> (contentW - w) / 2;
                case RIGHT -> contentW - w;
            };
            g.method_51433(mc.field_1772, text, x, y, l[1].isEmpty() ? 0xFFFFD700 : 0xFFAAAAAA, true);
            y += lh;
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        List<String[]> lines = lines(cfg);
        int w = 60;
        for (String[] l : lines) w = Math.max(w, mc.field_1772.method_1727(l[1].isEmpty() ? l[0] : l[0] + "  " + l[1]));
        int h = Math.max(1, lines.size()) * (mc.field_1772.field_2000 + 2);
        int x = (int) (cfg.profileWidgetX * mc.method_22683().method_4486());
        int y = (int) (cfg.profileWidgetY * mc.method_22683().method_4502());
        return new int[]{x, y, (int) (w * cfg.profileWidgetScale) + 6, (int) (h * cfg.profileWidgetScale) + 6};
    }
}
