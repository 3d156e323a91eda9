/*
 * Keeps the party widget and alerts in step with the party relay. Each client tick hands the
 * current channel and login to PartyRelayClient, lets PartyMenuFeature run any due roster refresh,
 * then, while connected, sends the player's health and buffs and checks the alert edges. The
 * roster lives in static fields that setRoster replaces: PartyMenuFeature calls it after each read
 * of the party window, and the disconnect handler clears it. The HUD callback draws only while
 * members exist, and getWidgetBounds measures the same rows and text that renderWidget draws.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Party HUD and the party's relay link. While the player is in a party (the roster comes from
 * the party menu, see {@link PartyMenuFeature}), the link to the party relay is kept open on the
 * party's channel; the player's health and buffs go out, the other members' come back and are
 * drawn in the party widget. A member dying or dropping under the threshold plays the
 * configured alert, as does the player's own low health.
 */
@Environment(EnvType.CLIENT)
public final class PartyFeature {
    /** {@code /bgplus party hpdebug}: show raw health numbers and the relay state in the widget. */
    public static boolean hpDebug = false;

    /** The party as last read: its leader and members' names (the player included). */
    private static volatile String leader = null;
    /**
     * Never changed in place, only swapped for a new immutable list, so a reader always sees one
     * whole roster.
     */
    private static volatile List<String> members = List.of();

    /**
     * When and what was last sent, so health and buffs go out only on change or after their
     * heartbeat interval.
     */
    private static long lastHealthSendMs = 0L, lastBuffSendMs = 0L;
    private static String lastHealthSent = "", lastBuffsSent = "";
    /** Per member (lowercase): was alive / was low at the last check, for the alerts' edges. */
    private static final Map<String, Boolean> wasAlive = new HashMap<>(), wasLow = new HashMap<>();
    /**
     * Edge state for the player's own low-health alert, so it sounds once when health drops below
     * the threshold and not on every tick.
     */
    private static boolean selfWasLow = false;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PartyFeature::tick);
        // Clearing the roster first makes channel() null, so the next tick's update sees no party
        // channel.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            setRoster(null, List.of());
            PartyMenuFeature.reset();
            PartyRelayClient.disconnect();
        });
        BgplusHud.register((g, t) -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.partyHudEnabled || HudEditorRegistry.isEditorOpen() || !ServerGuard.isAllowed()) return;
            // Outside a party nothing is drawn; the editor preview bypasses this check through
            // renderWidget's preview flag.
            if (members.isEmpty()) return;
            renderWidget(g, class_310.method_1551(), cfg, false);
        });
    }

    /** The roster read from the party menu; a null leader means no party. */
    public static void setRoster(String partyLeader, List<String> names) {
        leader = partyLeader;
        // List.copyOf rejects a null list or null names, so callers pass List.of() for no party.
        members = List.copyOf(names);
    }

    public static List<String> members() { return members; }

    /** The relay channel all members of this party share: named after its leader. */
    public static String channel() {
        String l = leader;
        // A leader "Steve" gives "party-steve"; a null or blank leader gives null (no party
        // channel).
        return l == null || l.isBlank() ? null : "party-" + l.toLowerCase(Locale.ROOT);
    }

    private static void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        // Runs before the player check, so the relay is updated even while no player exists.
        PartyRelayClient.update(channel(), cfg.communityToken, cfg.communityUsername);
        PartyMenuFeature.tick(mc);
        if (mc.field_1724 == null) return;
        // Health is rounded to whole points: 13.6 of 20 becomes 14/20.
        int hp = Math.round(mc.field_1724.method_6032()), max = Math.round(mc.field_1724.method_6063());
        boolean alive = mc.field_1724.method_5805();
        long now = System.currentTimeMillis();
        if (PartyRelayClient.isConnected()) {
            // Health goes out when it changes, and at least every 5 s.
            String h = hp + "/" + max + "/" + alive;
            // Compared as text, such as "14/20/true", so any change in health, max or alive sends
            // at once.
            if (!h.equals(lastHealthSent) || now - lastHealthSendMs > 5000) {
                lastHealthSent = h;
                lastHealthSendMs = now;
                PartyRelayClient.sendHealth(hp, max, alive);
            }
            JsonArray buffs = buffItems();
            String b = buffs.toString();
            // The whole JSON text is compared, seconds left included; unchanged buffs are still
            // resent every 30 s.
            if (!b.equals(lastBuffsSent) || now - lastBuffSendMs > 30000) {
                lastBuffsSent = b;
                lastBuffSendMs = now;
                PartyRelayClient.sendBuffs(buffs);
            }
        }
        checkAlerts(cfg, hp, max, alive);
    }

    /** The player's active buffs as relay items: {name, effects:[{label, secs}]} with the time left now. */
    static JsonArray buffItems() {
        JsonArray arr = new JsonArray();
        long now = System.currentTimeMillis();
        for (ProfileTracker.ActiveBuff b : ProfileTracker.parsedBuffs) {
            JsonObject o = new JsonObject();
            o.addProperty("name", b.name);
            JsonArray effects = new JsonArray();
            for (ProfileTracker.BuffEffect e : b.effects) {
                int left = e.remainingSecs(now, ProfileTracker.lastReadTime);
                // An effect that has run out is dropped, but its buff is still sent, possibly with
                // an empty effects list.
                if (left <= 0) continue;
                JsonObject eo = new JsonObject();
                eo.addProperty("label", e.label);
                eo.addProperty("secs", left);
                effects.add(eo);
            }
            o.add("effects", effects);
            arr.add(o);
        }
        return arr;
    }

    /** Buff names a member shares, from the relayed items. */
    static List<String> buffNames(String member) {
        List<String> out = new ArrayList<>();
        for (String raw : PartyRelayClient.getBuffs(member)) {
            try {
                var el = JsonParser.parseString(raw);
                // Accepts an object with a "name" or a bare string; anything else, or text that
                // fails to parse, is skipped.
                if (el.isJsonObject() && el.getAsJsonObject().has("name")) out.add(el.getAsJsonObject().get("name").getAsString());
                else if (el.isJsonPrimitive()) out.add(el.getAsString());
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Death and low-health alerts for members (relay data) and for the player. */
    private static void checkAlerts(ModConfig cfg, int hp, int max, boolean alive) {
        for (Map.Entry<String, double[]> e : PartyRelayClient.healthSnapshot().entrySet()) {
            double[] h = e.getValue();
            // h holds current health, max health and an alive flag. 5 of 20 is 25%, so it is low
            // under a threshold of 30; a max of 0 or a dead member never counts as low.
            boolean isAlive = h[2] > 0, low = isAlive && h[1] > 0 && h[0] * 100f / h[1] < cfg.partyLowHealthThreshold;
            // put returns the previous value, null for a member seen for the first time, so a
            // first sighting never alerts.
            Boolean prevAlive = wasAlive.put(e.getKey(), isAlive), prevLow = wasLow.put(e.getKey(), low);
            // Death wins over low in the same tick; the two cannot both hold anyway, since low
            // requires alive.
            if (cfg.partyDeathNotify && Boolean.TRUE.equals(prevAlive) && !isAlive) {
                alert(cfg.partyDeathSoundSource, cfg.partyDeathVanillaSound, cfg.partyDeathSoundFile, cfg.partyDeathVolume);
            } else if (cfg.partyLowHealthNotify && low && Boolean.FALSE.equals(prevLow)) {
                alert(cfg.partyLowHealthSoundSource, cfg.partyLowHealthVanillaSound, cfg.partyLowHealthSoundFile, cfg.partyLowHealthVolume);
            }
        }
        // 6 of 20 is 30%, so with a threshold of 35 the player counts as low.
        boolean selfLow = alive && max > 0 && hp * 100f / max < cfg.selfLowHealthThreshold;
        if (cfg.selfLowHealthNotify && selfLow && !selfWasLow) {
            alert(cfg.selfLowHealthSoundSource, cfg.selfLowHealthVanillaSound, cfg.selfLowHealthSoundFile, cfg.selfLowHealthVolume);
        }
        // Updated even with the alert off, so switching it on during low health does not sound at
        // once.
        selfWasLow = selfLow;
    }

    static void alert(ModConfig.SoundSource src, String vanilla, String file, int volume) {
        // A volume of 100 plays at 1.0, 50 at 0.5.
        float v = volume / 100f;
        if (src == ModConfig.SoundSource.CUSTOM) CustomSoundPlayer.play(CustomSoundPlayer.soundDir("party-sounds"), file, v);
        else CustomSoundPlayer.playVanilla(vanilla, v);
    }

    // --- glow colours ------------------------------------------------------------

    /** A member's glow colour: their own choice, else the party default. */
    public static int glowColorRgb(String name) {
        ModConfig cfg = ModConfig.get();
        // Keys are lowercase names; a colour that fails to parse falls back to 0x55AAFF, and the
        // mask keeps only the RGB bits.
        String hex = cfg.partyGlowColors.getOrDefault(name.toLowerCase(Locale.ROOT), cfg.partyGlowColor);
        try { return Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF; } catch (Exception e) { return 0x55AAFF; }
    }

    public static void setGlowColor(String name, int rgb) {
        // Stored as six hex digits without "#": 0x12FF00 becomes "12FF00".
        ModConfig.get().partyGlowColors.put(name.toLowerCase(Locale.ROOT), String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF));
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    public static void clearGlowColor(String name) {
        ModConfig.get().partyGlowColors.remove(name.toLowerCase(Locale.ROOT));
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** The gold frame around a member's face. */
    public static void faceFrame(class_332 g, int x, int y, int size) {
        // Four 1-pixel bars (top, bottom, left, right) drawn just outside the size-by-size square,
        // leaving the face uncovered.
        int c = 0xFFCBB36A;
        g.method_25294(x - 1, y - 1, x + size + 1, y, c);
        g.method_25294(x - 1, y + size, x + size + 1, y + size + 1, c);
        g.method_25294(x - 1, y, x, y + size, c);
        g.method_25294(x + size, y, x + size + 1, y + size, c);
    }

    // --- widget --------------------------------------------------------------------

    /** The rows the widget shows: each member but the player (unless partyShowSelf). */
    private static List<String> rows(class_310 mc, ModConfig cfg, boolean preview) {
        List<String> out = new ArrayList<>();
        String self = mc.field_1724 != null ? mc.field_1724.method_7334().getName() : "";
        for (String m : members) if (cfg.partyShowSelf || !m.equalsIgnoreCase(self)) out.add(m);
        // Only the preview gets placeholder rows, so the editor has something to place and
        // measure.
        if (out.isEmpty() && preview) out.addAll(List.of("Member", "Another"));
        return out;
    }

    private static String rowText(String name, ModConfig cfg, boolean preview) {
        // The leader's row starts with a star; with no leader the name is compared with "" and
        // gets no star.
        StringBuilder sb = new StringBuilder(name.equalsIgnoreCase(leader == null ? "" : leader) ? "★ " + name : name);
        double[] h = PartyRelayClient.getHealth(name);
        // In preview an unknown member shows as 14 of 20 and alive.
        if (h == null && preview) h = new double[]{14, 20, 1, 0};
        if (cfg.partyShowHealth) {
            // "?" means no relay data, a skull a dead member; otherwise whole numbers, or one
            // decimal in hpDebug.
            if (h == null) sb.append("  ?");
            else if (h[2] <= 0) sb.append("  ☠");
            else sb.append("  ").append(hpDebug ? String.format(Locale.ROOT, "%.1f/%.1f", h[0], h[1]) : Math.round(h[0]) + "/" + Math.round(h[1])).append(" ❤");
        }
        if (cfg.partyShowBuffs) {
            List<String> b = buffNames(name);
            if (!b.isEmpty()) sb.append("  ").append(String.join(", ", b));
        }
        return sb.toString();
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean editorPreview) {
        int[] b = getWidgetBounds(mc, cfg);
        // Each row is the font height plus 3; the health bar uses the last two pixels of that
        // height, and rows are spaced 2 more.
        int lh = mc.field_1772.field_2000 + 3;
        var pose = g.method_51448();
        pose.method_22903();
        // Pushed to depth 200 and scaled about the widget's corner; the pop at the end restores
        // the matrix for other HUD parts.
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(cfg.partyWidgetScale, cfg.partyWidgetScale, 1f);
        int y = 0;
        List<String> rows = rows(mc, cfg, editorPreview);
        if (cfg.partyShowHeader) {
            // Taking the larger count lets the preview's two placeholder rows show as "(2)" when
            // there is no party.
            String head = "Party" + (cfg.partyShowCount ? " (" + Math.max(members.size(), rows.size()) + ")" : "")
                    + (hpDebug ? (PartyRelayClient.isConnected() ? "  relay: on" : "  relay: off") : "");
            g.method_51433(mc.field_1772, head, 0, y, 0xFFFFD24D, true);
            y += lh;
        }
        for (String m : rows) {
            double[] h = PartyRelayClient.getHealth(m);
            // A dead member's row is drawn red.
            int color = h != null && h[2] <= 0 ? 0xFFE06060 : 0xFFEEF0F4;
            g.method_51433(mc.field_1772, rowText(m, cfg, editorPreview), 0, y, color, true);
            if (cfg.partyShowHealth && h != null && h[1] > 0) {
                int w = 60;
                g.method_25294(0, y + lh - 3, w, y + lh - 1, 0xFF3A2020);
                // The red fill is the health fraction of 60 pixels, clamped to 0..1: 7 of 20 fills
                // 21.
                g.method_25294(0, y + lh - 3, (int) (w * Math.max(0f, Math.min(1f, h[0] / h[1]))), y + lh - 1, 0xFFE04848);
            }
            y += lh + 2;
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        List<String> rows = rows(mc, cfg, true);
        int w = 80;
        // Measured with preview rows and text, so the bounds stay at least 80 wide even with no
        // party.
        for (String m : rows) w = Math.max(w, mc.field_1772.method_1727(rowText(m, cfg, true)));
        int lh = mc.field_1772.field_2000 + 3;
        int h = (cfg.partyShowHeader ? lh : 0) + rows.size() * (lh + 2);
        // partyWidgetX and partyWidgetY are fractions of the scaled window size: 0.5 on a 480-wide
        // window is 240.
        int x = (int) (cfg.partyWidgetX * mc.method_22683().method_4486());
        int y = (int) (cfg.partyWidgetY * mc.method_22683().method_4502());
        // Returns {x, y, width, height}, with the size scaled by partyWidgetScale plus 6 pixels of
        // padding.
        return new int[]{x, y, (int) (w * cfg.partyWidgetScale) + 6, (int) (h * cfg.partyWidgetScale) + 6};
    }

}
