package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The community bulletin board in chat. On joining an allowed server it tells the player how many
 * posts are newer than the last one seen ({@link ModConfig#lastSeenBulletinId}); {@code /bgplus board}
 * prints the newest posts and marks them seen. Admins post with {@code /bgplus broadcast}.
 */
@Environment(EnvType.CLIENT)
public class BulletinFeature {
    /** Posts the board prints, newest first. */
    private static final int BOARD_SIZE = 5;

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.bulletinBoardEnabled || cfg.communityToken.isBlank()) return;
            CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken,
                    list -> client.execute(() -> announce(client, list)));
        });
    }

    /** Join notice: the number of posts newer than the last one seen (nothing when none). */
    static void announce(class_310 mc, List<CommunityClient.Bulletin> list) {
        if (list == null || mc.field_1724 == null) return;
        int seen = ModConfig.get().lastSeenBulletinId;
        long fresh = list.stream().filter(b -> b.id() > seen).count();
        if (fresh > 0)
            mc.field_1724.method_7353(class_2561.method_43470("§6[Board] §f" + fresh + " new bulletin"
                    + (fresh == 1 ? "" : "s") + " §7- §f/bgplus board§7 to read."), false);
    }

    /** Fetches the board and prints it in chat (call on the client thread). */
    public static void showBoard(class_310 mc) {
        if (mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.bulletinBoardEnabled) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§e[Blockgame+] The bulletin board is off - enable it in Settings ▸ Community."), false);
            return;
        }
        if (cfg.communityToken.isBlank()) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§e[Blockgame+] Connect to the community first (Settings ▸ Community)."), false);
            return;
        }
        CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken,
                list -> mc.execute(() -> print(mc, list)));
    }

    private static void print(class_310 mc, List<CommunityClient.Bulletin> list) {
        if (mc.field_1724 == null) return;
        if (list == null) {
            mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Couldn't load the bulletin board."), false);
            return;
        }
        if (list.isEmpty()) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[Board] No bulletins yet."), false);
            return;
        }
        ModConfig cfg = ModConfig.get();
        int seen = cfg.lastSeenBulletinId;
        StringBuilder sb = new StringBuilder("§6§l[Bulletin Board]");
        int newest = seen;
        for (int i = 0; i < list.size(); i++) {
            CommunityClient.Bulletin b = list.get(i);
            newest = Math.max(newest, b.id());
            if (i >= BOARD_SIZE) continue;
            sb.append("\n").append(b.id() > seen ? "§a● " : "§7· ").append("§f").append(b.message())
                    .append(" §8- ").append(b.author());
        }
        mc.field_1724.method_7353(class_2561.method_43470(sb.toString()), false);
        if (newest != seen) {
            cfg.lastSeenBulletinId = newest;
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
    }
}
