/*
 * Draws a small box listing the local player and recent voice speakers through a callback
 * registered with BgplusHud. The callback skips drawing when there is no player, the widget is
 * disabled, voice is inactive or deafened, or there are no rows. renderWidget builds rows either
 * from VoiceChatFeature or from fixed preview rows, sizes the box from text widths, and draws it
 * at the configured fractional position and scale. getWidgetBounds repeats that sizing for drag
 * hit-testing.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * On-screen voice widget: a draggable box listing who's talking. Green dot = live,
 * grey = talked recently, red = muted. Shows "You" while transmitting. Positioned via the
 * voice drag-edit mode.
 */
@Environment(EnvType.CLIENT)
public final class VoiceHudFeature {

    private static final int DOT_LIVE = 0xFF55FF55;
    private static final int DOT_IDLE = 0xFF6E6E6E;
    private static final int DOT_MUTED = 0xFFCC5555;
    /**
     * Passed to recentSpeakers as the look-back window for who is listed.
     */
    private static final long LIST_WINDOW_MS = 1200L;

    public void register() {
        BgplusHud.register((graphics, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.voiceWidgetEnabled) return;
            if (!VoiceChatFeature.active() || config.voiceDeafened) return; // hide if no audio / deafened
            // Rows are built here only to test for emptiness; renderWidget builds them again.
            if (rows().isEmpty()) return;
            renderWidget(graphics, mc, config, false);
        });
    }

    @Environment(EnvType.CLIENT)
    private record Row(String name, int dot, boolean muted) {
    }

    /**
     * "You" comes first while transmitting. A muted speaker always gets the muted dot, even while
     * speaking; otherwise the dot is live while speaking and idle for the rest of the window.
     */
    private static List<Row> rows() {
        List<Row> out = new ArrayList<>();
        if (VoiceChatFeature.isTransmitting()) out.add(new Row("You", DOT_LIVE, false));
        for (String name : VoiceChatFeature.recentSpeakers(LIST_WINDOW_MS)) {
            boolean muted = VoiceChatFeature.muted(name);
            int dot = muted ? DOT_MUTED
                    : (VoiceChatFeature.isSpeaking(name) ? DOT_LIVE : DOT_IDLE);
            out.add(new Row(name, dot, muted));
        }
        return out;
    }

    /** Preview rows for drag-edit mode. */
    private static List<Row> previewRows() {
        List<Row> out = new ArrayList<>();
        out.add(new Row("You", DOT_LIVE, false));
        out.add(new Row("Steve", DOT_IDLE, false));
        return out;
    }

    /** Render the widget at the configured voice position/scale. */
    public static void renderWidget(class_332 graphics, class_310 mc, ModConfig config, boolean preview) {
        List<Row> rows = preview ? previewRows() : rows();
        if (rows.isEmpty()) return;

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Position is a fraction of the scaled screen size; e.g. 0.5 on a 480-wide screen gives x
        // 240.
        int baseX = (int) (config.voiceWidgetX * screenW);
        int baseY = (int) (config.voiceWidgetY * screenH);
        float scale = config.voiceWidgetScale;

        String header = "Voice";
        int lineH = mc.field_1772.field_2000 + 2;
        int dotW = 8; // dot + gap before name
        int maxW = mc.field_1772.method_1727(header);
        for (Row r : rows) maxW = Math.max(maxW, dotW + mc.field_1772.method_1727(r.name()));
        // The backdrop runs from -2 to maxW+4, leaving 2 px of padding on the left and 4 on the
        // right. Height covers the header plus one line per row; two rows with a 9-pixel font give
        // lineH 11 and bgH 35.
        int bgW = maxW + 4;
        int bgH = (rows.size() + 1) * lineH + 2;

        class_4587 pose = graphics.method_51448();
        // Pushed before the translate and scale and popped at the end, so these transforms do not
        // carry into later HUD drawing.
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200f);
        pose.method_22905(scale, scale, 1f);

        graphics.method_25294(-2, -2, bgW, bgH, 0x60000000); // translucent backdrop
        graphics.method_51433(mc.field_1772, header, 0, 0, 0xFF6EC8FF, true);
        int y = lineH;
        for (Row r : rows) {
            // A 4×4 square in the row's dot colour, set 1 px down from the line top.
            graphics.method_25294(0, y + 1, 4, y + 5, r.dot());
            int nameColor = r.muted() ? 0xFF999999 : 0xFFFFFFFF;
            graphics.method_51433(mc.field_1772, r.name(), dotW, y, nameColor, true);
            y += lineH;
        }
        pose.method_22909();
    }

    /** Screen-space bounds of the widget for drag hit-testing (matches render math). */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.voiceWidgetX * screenW);
        int by = (int) (config.voiceWidgetY * screenH);
        float scale = config.voiceWidgetScale;
        // Always sized from the preview rows, matching what drag-edit mode draws rather than the
        // live list.
        List<Row> rows = previewRows();
        int lineH = mc.field_1772.field_2000 + 2;
        int dotW = 8;
        int maxW = mc.field_1772.method_1727("Voice");
        for (Row r : rows) maxW = Math.max(maxW, dotW + mc.field_1772.method_1727(r.name()));
        // Width and height are multiplied by scale while x and y are not, because rendering
        // translates to the origin before scaling; the array is {x, y, width, height}.
        int w = (int) ((maxW + 4) * scale);
        int h = (int) (((rows.size() + 1) * lineH + 2) * scale);
        return new int[]{bx, by, w, h};
    }

}
