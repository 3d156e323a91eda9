package cody.bgplus.client.config;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.gui.FlatButton;
import cody.bgplus.client.voice.VoiceDevices;

import java.util.List;

import javax.sound.sampled.AudioFormat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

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
public final class ModMenuIntegration implements ModMenuApi {
    /** The settings screen built last; the Connect button goes on it alone. */
    private static class_437 settingsScreen;
    private static boolean hooked;

    public ModMenuIntegration() {}

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ModMenuIntegration::buildScreen;
    }

    public static class_437 buildScreen(class_437 parent) {
        if (!hooked) {
            hooked = true;
            ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
                if (screen != settingsScreen) return;
                Screens.getButtons(screen).add(new FlatButton(w - 130, h - 22, 126, 18,
                        class_2561.method_43470("Community: Connect"), b -> connect(client)));
                // Voice devices: each click moves to the next device that can carry the voice format.
                ModConfig cfg = ModConfig.get();
                Screens.getButtons(screen).add(new FlatButton(4, h - 22, 150, 18, class_2561.method_43470("Mic: " + cfg.voiceMicDevice), b -> {
                    cfg.voiceMicDevice = next(VoiceDevices.inputDeviceNames(VOICE_FORMAT), cfg.voiceMicDevice);
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    b.method_25355(class_2561.method_43470("Mic: " + cfg.voiceMicDevice));
                }));
                Screens.getButtons(screen).add(new FlatButton(158, h - 22, 150, 18, class_2561.method_43470("Speaker: " + cfg.voiceOutputDevice), b -> {
                    cfg.voiceOutputDevice = next(VoiceDevices.outputDeviceNames(VOICE_FORMAT), cfg.voiceOutputDevice);
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    b.method_25355(class_2561.method_43470("Speaker: " + cfg.voiceOutputDevice));
                }));
            });
        }
        settingsScreen = AutoConfig.getConfigScreen(ModConfig.class, parent).get();
        return settingsScreen;
    }

    /** The format voice chat opens its devices with (mono 16-bit 48 kHz, as VoiceChatFeature). */
    private static final AudioFormat VOICE_FORMAT = new AudioFormat(48000f, 16, 1, true, false);

    /** The entry after {@code current} in {@code names}, wrapping; the first when current is not listed. */
    static String next(List<String> names, String current) {
        return names.get((names.indexOf(current) + 1) % names.size());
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
