package cody.bgplus.client.help;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The first time the player joins an allowed server with the mod, opens the guide on its
 * "getting-started" topic (which launches the setup tour) as soon as no other screen is open,
 * once ever ({@link ModConfig#setupPromptShown}).
 */
@Environment(EnvType.CLIENT)
public final class FirstRunPrompt {
    private FirstRunPrompt() {}

    public static final String TOPIC = "getting-started";
    private static boolean pending;

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            if (!ModConfig.get().setupPromptShown && ServerGuard.isAllowed()) pending = true;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> pending = false);
        ClientTickEvents.END_CLIENT_TICK.register(FirstRunPrompt::tick);
    }

    static void tick(class_310 mc) {
        if (!pending || mc.field_1724 == null || mc.field_1755 != null) return;
        pending = false;
        ModConfig cfg = ModConfig.get();
        cfg.setupPromptShown = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        mc.field_1724.method_7353(class_2561.method_43470(
                "§6[Blockgame+] §fWelcome! The guide is open - §7/bgplus guide§f brings it back any time."), false);
        HelpScreen.open(TOPIC);
    }
}
