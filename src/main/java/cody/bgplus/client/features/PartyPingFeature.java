/*
 * Shares a target position with the party through the relay and shows party members' pings on the
 * HUD. Each client tick compares every relay ping's timestamp with the last one stored for that
 * member in `announced`, so a ping sounds only once. `tryPing` sends the crosshair block, or the
 * player's floored position, along with the dimension and the block's name. The HUD callback asks
 * `lines` for the pings still inside the display window and draws them centred, one under another.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;

/**
 * Party pings: the ping key shares the block the player looks at with the party through the
 * relay; pings from members show on the HUD (name, block, position, distance) for
 * {@code partyPingDurationSeconds}, with a sound when one arrives.
 */
@Environment(EnvType.CLIENT)
public final class PartyPingFeature {
    /** Receive time of each member's ping already announced, so each new ping sounds once. */
    private static final Map<String, Long> announced = new HashMap<>();

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.partyPingEnabled) return;
            for (PartyRelayClient.PingMsg p : PartyRelayClient.pings().values()) {
                // `put` returns the timestamp stored before, keyed by lowercased name, so a ping
                // counts as new when the member has none yet or a different `ts`.
                Long seen = announced.put(p.username.toLowerCase(Locale.ROOT), p.ts);
                if (seen == null || seen != p.ts) onNewPing(cfg, p);
            }
        });
        BgplusHud.register((g, t) -> {
            ModConfig cfg = ModConfig.get();
            // Only drawing is gated here; the tick above still sounds new pings.
            if (!cfg.partyPingEnabled || HudEditorRegistry.isEditorOpen() || !ServerGuard.isAllowed()) return;
            render(g, class_310.method_1551(), cfg);
        });
    }

    private static void onNewPing(ModConfig cfg, PartyRelayClient.PingMsg p) {
        if (!cfg.partyPingSound) return;
        PartyFeature.alert(cfg.partyPingSoundSource, "minecraft:block.note_block.bell", cfg.partyPingSoundFile, 100);
    }

    /** The ping key: shares the targeted block (or the player's own spot) with the party. */
    public static void tryPing(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        // Both the player and the world are read below, so the method does nothing until both
        // exist.
        if (!cfg.partyPingEnabled || mc.field_1724 == null || mc.field_1687 == null) return;
        if (!PartyRelayClient.isConnected()) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Not linked to a party."), true);
            return;
        }
        class_2338 pos;
        String block = "";
        // When the crosshair hits a block, that block and its name are sent. Otherwise `block`
        // stays empty, and both the chat message and the HUD line leave the block name out.
        if (mc.field_1765 instanceof class_3965 hit) {
            pos = hit.method_17777();
            block = mc.field_1687.method_8320(pos).method_26204().method_9518().getString();
        } else {
            // Flooring maps a coordinate of -3.4 to block -4, where a plain cast would give -3.
            pos = new class_2338((int) Math.floor(mc.field_1724.method_23317()), (int) Math.floor(mc.field_1724.method_23318()),
                    (int) Math.floor(mc.field_1724.method_23321()));
        }
        String dim = mc.field_1687.method_27983().method_29177().toString();
        PartyRelayClient.sendPing(pos.method_10263(), pos.method_10264(), pos.method_10260(), dim, block, true);
        mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Pinged " + (block.isEmpty() ? "your position" : block)
                + " at " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()), true);
    }

    /** The pings still within their display time, newest first, as HUD lines. */
    static List<String> lines(class_310 mc, ModConfig cfg) {
        List<PartyRelayClient.PingMsg> live = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (PartyRelayClient.PingMsg p : PartyRelayClient.pings().values()) {
            // With a 30 s duration the window is 30000 ms, so a ping 29999 ms old is shown and one
            // 30000 ms old is not.
            if (now - p.ts < cfg.partyPingDurationSeconds * 1000L) live.add(p);
        }
        live.sort((a, b) -> Long.compare(b.ts, a.ts));
        List<String> out = new ArrayList<>();
        // With no world, `here` is empty, so only pings with an empty dimension count as local.
        String here = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().toString() : "";
        for (PartyRelayClient.PingMsg p : live) {
            String where = p.x + " " + p.y + " " + p.z;
            if (mc.field_1724 != null && p.dim.equals(here)) {
                // The +0.5 measures to the block's centre. A ping at 10 64 10 seen from 10.5 64.5
                // 13.5 is 3 m away.
                double dx = p.x + 0.5 - mc.field_1724.method_23317(), dy = p.y + 0.5 - mc.field_1724.method_23318(),
                        dz = p.z + 0.5 - mc.field_1724.method_23321();
                where += String.format(Locale.ROOT, " (%.0fm)", Math.sqrt(dx * dx + dy * dy + dz * dz));
            } else if (!p.dim.isEmpty()) {
                where += " [" + p.dim.replace("minecraft:", "") + "]";
            }
            // For example "⚑ Alex: Stone @ 10 64 10 (3m)", or "⚑ Alex: 10 64 10 [the_nether]" for
            // a ping in another dimension.
            out.add("⚑ " + p.username + ": " + (p.block.isEmpty() ? "" : p.block + " @ ") + where);
        }
        return out;
    }

    private static void render(class_332 g, class_310 mc, ModConfig cfg) {
        List<String> lines = lines(mc, cfg);
        if (lines.isEmpty()) return;
        int w = mc.method_22683().method_4486();
        // The first line sits at 22% of the screen height, and each line after it is one font
        // height plus 2 px lower.
        int y = (int) (mc.method_22683().method_4502() * 0.22f);
        for (String l : lines) {
            g.method_51433(mc.field_1772, l, (w - mc.field_1772.method_1727(l)) / 2, y, 0xFF7FD8FF, true);
            y += mc.field_1772.field_2000 + 2;
        }
    }
}
