package cody.bgplus.client.dialogue;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/** Reads what an NPC is: its shown name, skin and entity type (dev tools). */
@Environment(EnvType.CLIENT)
public final class NpcInspector {
    private NpcInspector() {}

    /**
     * What was captured from an NPC. {@code entityType} is null for a player-shaped NPC;
     * {@code skinHash}/{@code skinUrl} are set only for those.
     */
    @Environment(EnvType.CLIENT)
    public record Capture(String name, String skinHash, String skinUrl, boolean slim,
                          String entityType, class_1309 entity) {}

    /** The NPC under the crosshair, or null when the crosshair is not on a living entity. */
    public static Capture captureLookedAt(class_310 mc) {
        if (mc == null || !(mc.field_1765 instanceof class_3966 hit)) return null;
        return capture(hit.method_17782());
    }

    /** Capture an entity; null when it is not living. */
    public static Capture capture(class_1297 e) {
        if (!(e instanceof class_1309 le)) return null;
        String name = e.method_5476() == null ? null : e.method_5476().getString();
        if (e instanceof class_742 p) {
            class_8685 skin = p.method_52814();
            String url = skin == null ? null : skin.comp_1911();
            boolean slim = skin != null && skin.comp_1629() == class_8685.class_7920.field_41122;
            return new Capture(name, skinHash(url), url, slim, null, le);
        }
        return new Capture(name, null, null, false, typeId(e), le);
    }

    /** The texture hash of a skin URL: its last path segment ("…/texture/<hash>"), or null. */
    public static String skinHash(String url) {
        if (url == null || url.isBlank()) return null;
        String u = url.trim();
        int slash = u.lastIndexOf('/');
        String h = slash >= 0 ? u.substring(slash + 1) : u;
        int dot = h.indexOf('.');
        if (dot >= 0) h = h.substring(0, dot);
        return h.isBlank() ? null : h.toLowerCase(Locale.ROOT);
    }

    static String typeId(class_1297 e) {
        class_1299<?> t = e.method_5864();
        return t == null ? null : class_1299.method_5890(t).toString();
    }

    /** Print every living entity in the world with its name, type, skin hash and distance. */
    public static void dump(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        int n = 0;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e == mc.field_1724) continue;
            Capture c = capture(e);
            if (c == null) continue;
            double dx = e.method_23317() - mc.field_1724.method_23317();
            double dy = e.method_23318() - mc.field_1724.method_23318();
            double dz = e.method_23321() - mc.field_1724.method_23321();
            String where = String.format(Locale.ROOT, "%.1fm", Math.sqrt(dx * dx + dy * dy + dz * dz));
            mc.field_1724.method_7353(class_2561.method_43470("§7[NPC] §f" + (c.name() == null ? "(unnamed)" : c.name())
                    + " §7" + (c.entityType() == null ? "player" : c.entityType())
                    + (c.skinHash() != null ? " §8skin " + c.skinHash() : "") + " §7" + where), false);
            n++;
        }
        mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] " + n + " NPC(s) nearby."), false);
    }
}
