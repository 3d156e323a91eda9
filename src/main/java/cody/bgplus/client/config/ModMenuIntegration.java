package cody.bgplus.client.config;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.gui.FlatButton;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The settings screen: AutoConfig's generated screen of {@link ModConfig}, one page a category,
 * plus the Community "Connect" action that signs this account in.
 */
@Environment(EnvType.CLIENT)
public final class ModMenuIntegration {
    /** The settings screen built last; the Connect button goes on it alone. */
    private static class_437 settingsScreen;
    private static boolean hooked;

    private ModMenuIntegration() {}

    public static class_437 buildScreen(class_437 parent) {
        if (!hooked) {
            hooked = true;
            ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
                if (screen != settingsScreen) return;
                Screens.getButtons(screen).add(new FlatButton(w - 130, h - 22, 126, 18,
                        class_2561.method_43470("Community: Connect"), b -> connect(client)));
            });
        }
        settingsScreen = AutoConfig.getConfigScreen(ModConfig.class, parent).get();
        return settingsScreen;
    }

    /** Stores this account's name as the community username, then registers it with the
     *  community server and saves the token and role it gives. */
    private static void connect(class_310 client) {
        ModConfig cfg = ModConfig.get();
        cfg.communityUsername = client.method_1548().method_1676().trim();
        AutoConfig.getConfigHolder(ModConfig.class).save();
        CommunityClient.register(cfg.communityEndpointUrl, cfg.communityUsername, res -> client.execute(() -> {
            if (res.isSuccess()) {
                cfg.communityToken = res.token();
                cfg.communityRole = res.role();
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43470(res.isSuccess()
                        ? "§a[Blockgame+] Connected to the community as §f" + cfg.communityUsername
                        : "§c[Blockgame+] " + (res.message().isEmpty() ? "Could not reach the community server" : res.message())), false);
        }));
    }
}
