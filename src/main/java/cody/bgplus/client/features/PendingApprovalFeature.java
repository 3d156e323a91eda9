package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Admins' pending-approvals widget: how many community submissions (image emotes) wait for an
 * admin's approval, polled from the community server once a minute and shown at
 * {@code pendingWidgetX/Y} at {@code pendingWidgetScale} while there are any. Only for admins
 * with {@code pendingWidgetEnabled}.
 */
@Environment(EnvType.CLIENT)
public class PendingApprovalFeature {
    private static final long POLL_MS = 60_000L;
    private static final int BG = 0x90000000, TITLE = 0xFFFFC857, HINT = 0xFFA0A0A0;
    private static final String HINT_TEXT = "/bgplus emotes pending";

    /** Submissions awaiting approval at the last poll; -1 before the first answer. */
    private static volatile int pending = -1;
    private static long lastPollMs = 0;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!wanted(ModConfig.get())) { pending = -1; return; }
            long now = System.currentTimeMillis();
            if (lastPollMs != 0 && now - lastPollMs < POLL_MS) return;
            lastPollMs = now;
            poll();
        });
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            ModConfig cfg = ModConfig.get();
            if (mc.field_1724 == null || !wanted(cfg) || pending <= 0) return;
            render(g, mc, cfg, false);
        });
    }

    private static boolean wanted(ModConfig cfg) {
        return cfg.pendingWidgetEnabled && "admin".equalsIgnoreCase(cfg.communityRole)
                && !cfg.communityToken.isBlank() && ServerGuard.isAllowed();
    }

    /** Asks the server now; a failed poll keeps the last count. */
    static void poll() {
        ModConfig cfg = ModConfig.get();
        CommunityClient.fetchPendingImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
                list -> pending = list.size());
    }

    private static String title(int n) {
        return "⚑ " + n + " awaiting approval";
    }

    /** Draws the widget; {@code preview} shows a sample count for the layout editor. */
    public static void render(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        int n = preview ? Math.max(2, pending) : pending;
        class_327 tr = mc.field_1772;
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, width(tr) + 2, tr.field_2000 * 2 + 3, BG);
        g.method_51433(tr, title(n), 0, 0, TITLE, true);
        g.method_51433(tr, HINT_TEXT, 0, tr.field_2000 + 1, HINT, false);
        pose.method_22909();
    }

    /** {x, y, w, h} in scaled screen pixels. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        float scale = scale(cfg);
        class_327 tr = mc.field_1772;
        return new int[]{(int) (cfg.pendingWidgetX * sw), (int) (cfg.pendingWidgetY * sh),
                (int) (width(tr) * scale), (int) ((tr.field_2000 * 2 + 1) * scale)};
    }

    private static int width(class_327 tr) {
        return Math.max(tr.method_1727(title(99)), tr.method_1727(HINT_TEXT));
    }

    private static float scale(ModConfig cfg) {
        return cfg.pendingWidgetScale > 0f ? cfg.pendingWidgetScale : 1f;
    }
}
