package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Loot ping: when a chest whose title holds {@link ModConfig#lootChestName} opens with a watched item
 * inside ({@link ModConfig#watchedItems}: item names, or item ids), plays the loot-ping sound
 * ({@code lootPingVanillaSoundId} or {@code lootPingCustomSoundFile} from
 * {@code bgplus/sounds/loot-pings}, at {@code lootPingVolume}) and names what was found in chat.
 * The add key puts the held item's name on the list.
 */
@Environment(EnvType.CLIENT)
public final class LootPingFeature {

    /** Ticks to wait for a chest's contents before giving up on it. */
    private static final int MAX_WAIT_TICKS = 20;

    private class_437 lastScreen;
    private int waited = -1;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void tick(class_310 mc) {
        if (mc.field_1755 != lastScreen) {
            lastScreen = mc.field_1755;
            waited = isLootChest(mc.field_1755, ModConfig.get()) ? 0 : -1;
        }
        if (waited < 0 || mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.lootPingEnabled || !ServerGuard.isAllowed() || cfg.watchedItems.isEmpty()) { waited = -1; return; }
        class_465<?> cs = (class_465<?>) mc.field_1755;
        Map<String, Integer> hits = watchedIn(cs.method_17577().field_7761.size() - 36, cs, cfg);
        if (hits.isEmpty()) {
            // Contents may still be on the way; an empty result counts only once the wait is over.
            if (++waited >= MAX_WAIT_TICKS) waited = -1;
            return;
        }
        waited = -1;
        ping(mc, cfg, hits);
    }

    private static boolean isLootChest(class_437 screen, ModConfig cfg) {
        return screen instanceof class_465<?> cs && cs.method_17577() instanceof class_1707
                && cfg.lootChestName != null && !cfg.lootChestName.isBlank()
                && cs.method_25440().getString().contains(cfg.lootChestName);
    }

    /** Watched items among the chest's slots (the player inventory's 36 are left out), name → count. */
    static Map<String, Integer> watchedIn(int chestSlots, class_465<?> cs, ModConfig cfg) {
        Map<String, Integer> hits = new LinkedHashMap<>();
        for (int i = 0; i < chestSlots; i++) {
            class_1799 s = cs.method_17577().field_7761.get(i).method_7677();
            if (s.method_7960()) continue;
            String name = plain(s.method_7964().getString());
            String id = String.valueOf(class_7923.field_41178.method_10221(s.method_7909()));
            for (String w : cfg.watchedItems) {
                if (w == null) continue;
                if (w.trim().equalsIgnoreCase(name) || w.trim().equalsIgnoreCase(id)) {
                    hits.merge(name, s.method_7947(), Integer::sum);
                    break;
                }
            }
        }
        return hits;
    }

    private static void ping(class_310 mc, ModConfig cfg, Map<String, Integer> hits) {
        float vol = Math.max(0, Math.min(100, cfg.lootPingVolume)) / 100f;
        if (cfg.lootPingSoundSource == ModConfig.SoundSource.CUSTOM)
            CustomSoundPlayer.play(CustomSoundPlayer.soundDir("loot-pings"), cfg.lootPingCustomSoundFile, vol);
        else
            CustomSoundPlayer.playVanilla(cfg.lootPingVanillaSoundId, vol);
        List<String> parts = new ArrayList<>();
        hits.forEach((n, c) -> parts.add(n + " x" + c));
        mc.field_1724.method_7353(class_2561.method_43470("§6[Blockgame+] Loot ping: §f" + String.join("§7, §f", parts)), false);
    }

    /** Strips § formatting codes. */
    private static String plain(String s) {
        return s.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
    }

    /** Adds the held item's name to the watched list and saves. */
    public static void addItemInHand(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Hold an item to add it to the loot ping list."), false);
            return;
        }
        String name = plain(held.method_7964().getString());
        ModConfig cfg = ModConfig.get();
        for (String w : cfg.watchedItems) {
            if (w != null && w.trim().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] §f" + name + "§7 is already on the loot ping list."), false);
                return;
            }
        }
        cfg.watchedItems.add(name);
        AutoConfig.getConfigHolder(ModConfig.class).save();
        mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Added §f" + name + "§a to the loot ping list."), false);
    }
}
