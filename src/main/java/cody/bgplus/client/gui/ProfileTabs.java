package cody.bgplus.client.gui;

import cody.bgplus.client.features.ProfileMenuFeature;
import cody.bgplus.client.features.RanksFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The tab strip shared by the profile family of screens: the four /charinfo menus
 * ({@link ProfileMenuFeature.Tab}), the talent tree and the ranks browser. Each tab switches by
 * sending its server command; the screen the server opens then takes over.
 */
@Environment(EnvType.CLIENT)
public final class ProfileTabs {
    private ProfileTabs() {}

    /** Top edge and height of the strip; screens start their content below y=47. */
    public static final int TOP = 22, HEIGHT = 18;

    @Environment(EnvType.CLIENT)
    public enum Active {
        PROFILE("Profile"), PROFESSIONS("Professions"), REPUTATIONS("Reputations"),
        PROFICIENCIES("Proficiencies"), TALENTS("Talents"), RANKS("Ranks");
        public final String label;
        Active(String label) { this.label = label; }

        /** The tab of a /charinfo menu. */
        public static Active of(ProfileMenuFeature.Tab tab) {
            return switch (tab) {
                case PROFILE -> PROFILE;
                case PROFESSIONS -> PROFESSIONS;
                case REPUTATIONS -> REPUTATIONS;
                case PROFICIENCIES -> PROFICIENCIES;
            };
        }
    }

    /** One drawn tab: its box and which tab it is. */
    @Environment(EnvType.CLIENT)
    public record Hit(int x0, int y0, int x1, int y1, Active tab) {
        boolean contains(double mx, double my) { return mx >= x0 && mx < x1 && my >= y0 && my < y1; }
    }

    /** Draws the strip between left and right (tabs share the width) and returns the hit boxes. */
    public static List<Hit> render(class_332 g, class_327 font, int left, int right, int mouseX, int mouseY, Active active) {
        List<Hit> hits = new ArrayList<>();
        Active[] tabs = Active.values();
        int gap = 3;
        int w = Math.max(20, (right - left - gap * (tabs.length - 1)) / tabs.length);
        int x = left;
        for (Active t : tabs) {
            int x1 = x + w;
            boolean sel = t == active;
            boolean hover = !sel && mouseX >= x && mouseX < x1 && mouseY >= TOP && mouseY < TOP + HEIGHT;
            g.method_25294(x, TOP, x1, TOP + HEIGHT, sel ? 0xFF2A2A36 : (hover ? 0xFF22222C : 0xFF18181F));
            // The active tab gets a gold underline.
            g.method_25294(x, TOP + HEIGHT - 2, x1, TOP + HEIGHT, sel ? 0xFFFFD24D : 0xFF2A2A34);
            int tw = font.method_1727(t.label);
            g.method_51433(font, t.label, x + (w - tw) / 2, TOP + 5, sel ? 0xFFFFD24D : 0xFFB8BCC8, false);
            hits.add(new Hit(x, TOP, x1, TOP + HEIGHT, t));
            x = x1 + gap;
        }
        return hits;
    }

    /**
     * A left click on a tab: the active tab just consumes it, another tab is opened through its
     * server command. False when the click is not on the strip.
     */
    public static boolean click(double mx, double my, int button, List<Hit> hits, Active active) {
        if (button != 0) return false;
        for (Hit h : hits) {
            if (!h.contains(mx, my)) continue;
            if (h.tab() != active) open(h.tab());
            return true;
        }
        return false;
    }

    private static void open(Active tab) {
        switch (tab) {
            case PROFILE -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFILE);
            case PROFESSIONS -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFESSIONS);
            case REPUTATIONS -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.REPUTATIONS);
            case PROFICIENCIES -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFICIENCIES);
            case TALENTS -> ProfileMenuFeature.openTalents();
            case RANKS -> RanksFeature.open();
        }
    }
}
